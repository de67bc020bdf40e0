package com.evvabex.activity.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.evvabex.activity.common.BaseActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import payment.WechatConfig;

/**
 * WeChat returns here after a payment. A paid result (errCode 0) is passed on to the open pay
 * screens with the SUCCESS_CALLBACK_ACTION broadcast; any other result only closes this screen.
 */
public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    public static final String SUCCESS_CALLBACK_ACTION = "com.evvabex.activity.wxpay.success";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, WechatConfig.APP_ID).handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            sendBroadcast(new Intent(SUCCESS_CALLBACK_ACTION).setPackage(getPackageName()));
        }
        finish();
    }
}
