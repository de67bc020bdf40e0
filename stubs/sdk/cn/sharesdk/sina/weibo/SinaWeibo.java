/*
 * Stand-in for ShareSDK's SinaWeibo platform class (cn.sharesdk.sina.weibo.SinaWeibo; not on Maven Central): its platform name.
 */
package cn.sharesdk.sina.weibo;

/**
 * Unlike ShareSDK's SinaWeibo, this is not a Platform subclass and cannot be instantiated.
 */
public final class SinaWeibo {
    public static final String NAME = "SinaWeibo";

    private SinaWeibo() {
    }
}
