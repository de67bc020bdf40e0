/*
 * Stand-in for ShareSDK's QZone platform class (cn.sharesdk.tencent.qzone.QZone; not on Maven Central): its platform name.
 */
package cn.sharesdk.tencent.qzone;

/**
 * Unlike ShareSDK's QZone, this is not a Platform subclass.
 */
public final class QZone {
    public static final String NAME = "QZone";

    private QZone() {
    }
}
