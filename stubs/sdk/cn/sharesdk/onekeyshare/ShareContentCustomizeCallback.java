/*
 * Stand-in for ShareSDK OnekeyShare's customise callback (cn.sharesdk.onekeyshare; not on Maven
 * Central): lets the app adjust the share parameters per platform.
 */
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {
    void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
