/*
 * Stand-in for the NetEase Yidun captcha SDK (com.netease.nis.captcha; not on Maven Central):
 * results of a captcha check.
 */
package com.netease.nis.captcha;

public interface CaptchaListener {
    void onCaptchaShow();

    void onValidate(String result, String validate, String msg);

    void onError(int code, String msg);

    void onClose(Captcha.CloseType closeType);
}
