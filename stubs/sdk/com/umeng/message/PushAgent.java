/*
 * Stand-in for the Umeng push SDK (com.umeng.message.PushAgent; not on Maven Central). There is no
 * push server to register with, so the registration id is not available (empty).
 */
package com.umeng.message;

import android.content.Context;

public final class PushAgent {
    private static PushAgent instance;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    /** Push statistics for the app start go to the Umeng server, which is not available. */
    public void onAppStart() {
    }

    /** Empty: the id is assigned by the Umeng push server on registration, which is not available. */
    public String getRegistrationId() {
        return "";
    }
}
