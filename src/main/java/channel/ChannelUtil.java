/*
 * Builds a ChannelInfo from the meta-data of the app's own package, or returns null when there is
 * nothing to build it from.
 */
package channel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the install channel from the application's meta-data: "channel" and "sub_channel", and every
 * string value as an extra (e.g. shortcut_name, shortcut_url). Null when the app carries no channel.
 */
public final class ChannelUtil {
    private ChannelUtil() {
    }

    public static ChannelInfo getChannelInfo(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle data = info.metaData;
            // A missing meta-data bundle, or one without a "channel" string, means no channel, so
            // the result is null rather than an empty ChannelInfo.
            if (data == null || data.getString("channel") == null) {
                return null;
            }
            Map<String, String> extras = new HashMap<>();
            // Every String-valued key is copied, including "channel" and "sub_channel" themselves;
            // integer, boolean and other non-string values are skipped.
            for (String key : data.keySet()) {
                Object value = data.get(key);
                if (value instanceof String) {
                    extras.put(key, (String) value);
                }
            }
            // sub_channel may be absent, in which case getSecondary returns null.
            return new ChannelInfo(data.getString("channel"), data.getString("sub_channel"), extras);
        } catch (PackageManager.NameNotFoundException e) {
            // A NameNotFoundException is reported the same way as a missing channel: null.
            return null;
        }
    }
}
