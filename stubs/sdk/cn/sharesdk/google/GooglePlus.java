/*
 * Stand-in for ShareSDK's GooglePlus platform class (cn.sharesdk.google.GooglePlus; not on Maven Central): its platform name.
 */
package cn.sharesdk.google;

/**
 * Unlike ShareSDK's GooglePlus, this is not a Platform subclass and cannot be instantiated.
 */
public final class GooglePlus {
    public static final String NAME = "GooglePlus";

    private GooglePlus() {
    }
}
