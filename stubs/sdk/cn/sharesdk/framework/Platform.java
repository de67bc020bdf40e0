/*
 * Stand-in for MobTech ShareSDK's Platform (cn.sharesdk.framework.Platform; not on Maven Central).
 * Sharing goes through the platform's own client app via the vendor SDK, which is not available
 * here: share() reports that in the log and sends nothing. Authorising (sign-in) needs that client
 * app too, so authorize() reports an error to the listener and leaves the db empty.
 */
package cn.sharesdk.framework;

import android.graphics.Bitmap;
import android.util.Log;

public class Platform {
    public static final int SHARE_TEXT = 1;
    public static final int SHARE_IMAGE = 2;
    public static final int SHARE_WEBPAGE = 4;

    public static final int ACTION_AUTHORIZING = 1;

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void authorize() {
        if (listener != null) {
            listener.onError(this, ACTION_AUTHORIZING, new IllegalStateException(name + " client is not available"));
        }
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
