/*
 * Stand-in for ShareSDK's Twitter platform class (cn.sharesdk.twitter.Twitter; not on Maven Central): its platform name.
 */
package cn.sharesdk.twitter;

/**
 * Unlike ShareSDK's Twitter, this is not a Platform subclass.
 */
public final class Twitter {
    public static final String NAME = "Twitter";

    private Twitter() {
    }
}
