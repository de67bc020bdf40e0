/*
 * Provides a static method whose body is empty, so calling it does nothing.
 */
package com.evvabex.activity.activity.reader.entry;

/**
 * 在创建 shader 之前调用的空操作钩子。
 */
public abstract class ShaderCompilerWarmup {

    public static void warmUp() {
    }
}
