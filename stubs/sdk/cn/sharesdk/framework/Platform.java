/*
 * Stand-in for MobTech ShareSDK's Platform (cn.sharesdk.framework.Platform; not on Maven Central).
 * Sharing and authorising go through the platform's own client app, which is not here. A plain
 * stand-in that lets the app's code run: authorize() completes at once with a platform user id and
 * token made from the platform's name and the device, kept in the db; share() logs what would be
 * sent and reports the share complete to its listener.
 */
package cn.sharesdk.framework;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;

public class Platform {
    public static final int SHARE_TEXT = 1;
    public static final int SHARE_IMAGE = 2;
    public static final int SHARE_WEBPAGE = 4;

    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_SHARE = 9;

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
        String device = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.FINGERPRINT;
        db.userId = name.toLowerCase() + "_" + Integer.toHexString(device.hashCode());
        db.token = "tk_" + Integer.toHexString((db.userId + System.nanoTime()).hashCode());
        // The listener only ever gets onComplete here. ShareSDK reports failures and cancellations
        // through onError and onCancel.
        if (listener != null) {
            listener.onComplete(this, ACTION_AUTHORIZING, new HashMap<>());
        }
    }

    public void share(ShareParams params) {
        Log.i("ShareSDK", "sharing to " + name + " (type " + params.shareType + ", text " + params.text + ")");
        if (listener != null) {
            listener.onComplete(this, ACTION_SHARE, new HashMap<>());
        }
    }

    /**
     * share() reads only shareType and text, for its log line. The other fields are stored but
     * never used, whereas ShareSDK sends them to the platform.
     */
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
