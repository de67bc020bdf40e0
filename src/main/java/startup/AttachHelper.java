/*
 * attach has an empty body, and the private constructor allows no instances.
 */
package startup;

import android.content.Context;

/**
 * Work done in CApplication.attachBaseContext before anything else runs. The app's lowest SDK (24)
 * loads all of its dex files itself, so there is no secondary dex to install here.
 */
public final class AttachHelper {
    private AttachHelper() {
    }

    public static void attach(Context base) {
    }
}
