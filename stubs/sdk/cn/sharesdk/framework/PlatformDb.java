/*
 * Stand-in for ShareSDK's PlatformDb (cn.sharesdk.framework.PlatformDb; not on Maven Central): the
 * token and user id a platform authorisation left; empty until authorize() runs.
 */
package cn.sharesdk.framework;

/**
 * Held only in memory on one Platform, unlike ShareSDK's PlatformDb, which keeps authorisation
 * across launches.
 */
public class PlatformDb {
    String token = "";
    String userId = "";

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
