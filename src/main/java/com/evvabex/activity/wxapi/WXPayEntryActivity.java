/*
 * handleIntent decodes an incoming WeChat intent and calls back onReq or onResp on this object.
 * onCreate handles the intent that launched the screen. onNewIntent handles any later intent
 * delivered to the live instance, so both paths end in onResp. onResp always finishes the screen,
 * whatever the outcome, so the screen never stays open after a result.
 */
package com.evvabex.activity.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evvabex.activity.utils.Logger;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import payment.WechatConfig;

/**
 * WeChat Pay result screen; a successful payment is announced with the SUCCESS_CALLBACK_ACTION
 * broadcast, which the recharge screens listen for.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    public static final String SUCCESS_CALLBACK_ACTION = "com.evvabex.activity.wxapi.PAY_SUCCESS";

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API object must exist before either handleIntent call, and it uses the same APP_ID
        // that WeixinPayer puts into its PayReq.
        api = WXAPIFactory.createWXAPI(this, WechatConfig.APP_ID);
        // An intent that does not come from WeChat is not handled; the screen just closes.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest result rather than the intent that first
        // launched the screen.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    /**
     * Requests coming from WeChat are ignored; only the pay response is acted on.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    /** Only a paid result (ERR_OK) is broadcast; a cancelled or failed one credits nothing. */
    @Override
    public void onResp(BaseResp resp) {
        Logger.d("[ weixinpay ] pay result, errCode:" + resp.errCode);
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // setPackage delivers the broadcast only to receivers in this app's own package.
            sendBroadcast(new Intent(SUCCESS_CALLBACK_ACTION).setPackage(getPackageName()));
        }
        finish();
    }
}
