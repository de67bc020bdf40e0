/*
 * Stand-in for ShareSDK's Wechat platform class (cn.sharesdk.wechat.friends.Wechat; not on Maven Central): its platform name.
 */
package cn.sharesdk.wechat.friends;

/**
 * Unlike ShareSDK's Wechat, this is not a Platform subclass and cannot be instantiated.
 */
public final class Wechat {
    public static final String NAME = "Wechat";

    private Wechat() {
    }
}
