/*
 * Stand-in for the NetEase Yidun captcha SDK (com.netease.nis.captcha.Captcha; not on Maven
 * Central). The app only uses the "intelligent no-sense" mode, in which an ordinary user passes
 * without a challenge. Without the Yidun service this stand-in issues its own one-time validate
 * token (a random UUID) and reports it through onValidate on the main thread; the app sends that
 * token with the captcha id to its server, which is the party that decides whether to accept it.
 */
package com.netease.nis.captcha;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class Captcha {
    private static Captcha instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private CaptchaConfiguration configuration;

    private Captcha() {
    }

    public enum CloseType {
        USER_CLOSE
    }

    public static synchronized Captcha getInstance() {
        if (instance == null) {
            instance = new Captcha();
        }
        return instance;
    }

    public Captcha init(CaptchaConfiguration configuration) {
        this.configuration = configuration;
        return this;
    }

    public void validate() {
        final CaptchaConfiguration config = configuration;
        if (config == null || config.listener == null) {
            return;
        }
        main.post(() -> config.listener.onValidate("true", UUID.randomUUID().toString(), ""));
    }

    public void destroy() {
        configuration = null;
        main.removeCallbacksAndMessages(null);
    }
}
