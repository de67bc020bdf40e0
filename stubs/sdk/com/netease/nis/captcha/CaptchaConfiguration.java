/*
 * Stand-in for the NetEase Yidun captcha SDK (com.netease.nis.captcha; not on Maven Central): the
 * configuration of one captcha (id, mode, listener).
 */
package com.netease.nis.captcha;

import android.content.Context;

public class CaptchaConfiguration {
    final String captchaId;
    final ModeType mode;
    final CaptchaListener listener;
    final Context context;

    private CaptchaConfiguration(Builder builder, Context context) {
        this.captchaId = builder.captchaId;
        this.mode = builder.mode;
        this.listener = builder.listener;
        this.context = context;
    }

    public enum ModeType {
        MODE_INTELLIGENT_NO_SENSE
    }

    public static class Builder {
        private String captchaId;
        private ModeType mode;
        private CaptchaListener listener;

        public Builder captchaId(String captchaId) {
            this.captchaId = captchaId;
            return this;
        }

        public Builder mode(ModeType mode) {
            this.mode = mode;
            return this;
        }

        public Builder listener(CaptchaListener listener) {
            this.listener = listener;
            return this;
        }

        public CaptchaConfiguration build(Context context) {
            return new CaptchaConfiguration(this, context);
        }
    }
}
