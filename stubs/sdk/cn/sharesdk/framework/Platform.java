/*
 * Stand-in for MobTech ShareSDK's Platform (cn.sharesdk.framework.Platform; not on Maven Central).
 * Sharing goes through the platform's own client app via the vendor SDK, which is not available
 * here: share() reports that in the log and sends nothing.
 */
package cn.sharesdk.framework;

import android.graphics.Bitmap;
import android.util.Log;

public class Platform {
    public static final int SHARE_TEXT = 1;
    public static final int SHARE_IMAGE = 2;
    public static final int SHARE_WEBPAGE = 4;

    private final String name;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void share(ShareParams params) {
        Log.w("ShareSDK", "sharing to " + name + " is not available (type " + params.shareType + ", text "
                + params.text + ")");
    }

    public static class ShareParams {
        int shareType;
        String text;
        String title;
        String titleUrl;
        String imagePath;
        String imageUrl;
        Bitmap imageData;
        String url;
        String siteUrl;

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setImageData(Bitmap imageData) {
            this.imageData = imageData;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setSiteUrl(String siteUrl) {
            this.siteUrl = siteUrl;
        }
    }
}
