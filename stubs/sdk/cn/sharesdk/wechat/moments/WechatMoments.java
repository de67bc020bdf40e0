/*
 * Stand-in for ShareSDK's WechatMoments platform class (cn.sharesdk.wechat.moments.WechatMoments; not on Maven Central): its platform name.
 */
package cn.sharesdk.wechat.moments;

/**
 * Unlike ShareSDK's WechatMoments, this is not a Platform subclass and cannot be instantiated.
 */
public final class WechatMoments {
    public static final String NAME = "WechatMoments";

    private WechatMoments() {
    }
}
