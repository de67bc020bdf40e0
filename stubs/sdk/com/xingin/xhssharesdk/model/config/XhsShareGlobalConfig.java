/*
 * Stand-in for the Xiaohongshu share SDK (com.xingin.xhssharesdk; not on Maven Central): share settings given to registerApp.
 */
package com.xingin.xhssharesdk.model.config;

public class XhsShareGlobalConfig {
    private boolean clearCacheWhenShareComplete;
    private String cacheDirPath;
    private String fileProviderAuthority;

    public XhsShareGlobalConfig setClearCacheWhenShareComplete(boolean clear) {
        this.clearCacheWhenShareComplete = clear;
        return this;
    }

    public XhsShareGlobalConfig setCacheDirPath(String cacheDirPath) {
        this.cacheDirPath = cacheDirPath;
        return this;
    }

    public XhsShareGlobalConfig setFileProviderAuthority(String authority) {
        this.fileProviderAuthority = authority;
        return this;
    }
}
