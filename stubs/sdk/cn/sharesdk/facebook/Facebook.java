/*
 * Stand-in for ShareSDK's Facebook platform class (cn.sharesdk.facebook.Facebook; not on Maven Central): its platform name.
 */
package cn.sharesdk.facebook;

/**
 * Unlike ShareSDK's Facebook, this is not a Platform subclass and cannot be instantiated.
 */
public final class Facebook {
    public static final String NAME = "Facebook";

    private Facebook() {
    }
}
