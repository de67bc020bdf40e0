/*
 * Stand-in for ShareSDK's QQ platform class (cn.sharesdk.tencent.qq.QQ; not on Maven Central): its platform name.
 */
package cn.sharesdk.tencent.qq;

/**
 * Unlike ShareSDK's QQ, this is not a Platform subclass.
 */
public final class QQ {
    public static final String NAME = "QQ";

    private QQ() {
    }
}
