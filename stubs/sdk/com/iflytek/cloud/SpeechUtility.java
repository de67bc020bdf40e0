/*
 * Stand-in for the iFlytek MSC SDK (com.iflytek.cloud; not on Maven Central). The cloud engine
 * needs iFlytek's service and app id; this stand-in has no service to log in to, so the utility
 * only keeps the parameters it was created with.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    private static SpeechUtility utility;
    private final String params;

    private SpeechUtility(String params) {
        this.params = params;
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(params);
        return utility;
    }
}
