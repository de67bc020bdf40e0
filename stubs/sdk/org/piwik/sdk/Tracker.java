/*
 * Stand-in for the Piwik (Matomo) Android SDK tracker (org.piwik.sdk.Tracker; not on Maven Central).
 * The app only holds it as a type; an event handed to it is logged, as there is no Piwik server.
 */
package org.piwik.sdk;

import android.util.Log;

public class Tracker {
    void track(String category, String action, String name, Float value) {
        Log.d("Piwik", "event " + category + "/" + action + " name=" + name + " value=" + value);
    }
}
