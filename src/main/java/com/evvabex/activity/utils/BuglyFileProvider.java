package com.evvabex.activity.utils;

import androidx.core.content.FileProvider;

/**
 * Bugly使用的FileProvider配置
 */
public class BuglyFileProvider extends FileProvider {
}
