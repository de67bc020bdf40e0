package com.evvabex.activity.wxapi;

import android.app.Activity;

/**
 * WeChat Pay result screen; a successful payment is announced with the SUCCESS_CALLBACK_ACTION
 * broadcast, which the recharge screens listen for.
 */
public class WXPayEntryActivity extends Activity {
    public static final String SUCCESS_CALLBACK_ACTION = "com.evvabex.activity.wxapi.PAY_SUCCESS";
}
