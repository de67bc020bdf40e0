/*
 * Stand-in for MobTech ShareSDK (cn.sharesdk.framework.ShareSDK; served from Mob's own repository,
 * not Maven Central): getPlatform(name) gives the Platform of that name.
 */
package cn.sharesdk.framework;

public final class ShareSDK {
    private ShareSDK() {
    }

    /**
     * Each call gives a new Platform with an empty db, so an earlier authorize() is not seen.
     */
    public static Platform getPlatform(String name) {
        return new Platform(name);
    }
}
