/*
 * APP_ID feeds both createWXAPI calls and PayReq.appId.
 */
package payment;

/** WeChat open-platform settings of the app. */
public abstract class WechatConfig {
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
}
