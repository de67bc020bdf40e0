package com.evvabex.activity.interpreter.translator;

import java.io.IOException;

import okhttp3.Call;

/**
 * 生成日语振假名回调接口
 */
public interface MakeFuriganaCallback {
    /**
     * 请求成功回调
     */
    void onResponse(Call call, String respMessage)  throws IOException;
    /**
     * 请求失败回调
     */
    void onFailure(Call call, Exception e);
}
