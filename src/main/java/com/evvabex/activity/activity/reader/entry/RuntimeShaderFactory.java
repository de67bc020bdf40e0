/*
 * Static helper that builds a RuntimeShader directly from AGSL source text, with no caching.
 */
package com.evvabex.activity.activity.reader.entry;

import android.graphics.RuntimeShader;

/** 创建 {@link RuntimeShader} 的辅助类。 */
public abstract class RuntimeShaderFactory {
    public static RuntimeShader createRuntimeShader(String src) {
        return new RuntimeShader(src);
    }
}
