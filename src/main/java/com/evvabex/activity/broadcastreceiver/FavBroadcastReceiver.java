/*
 * Receives favourite and follow change broadcasts, reading a page URL, an account id and two flags
 * from the intent extras.
 */
package com.evvabex.activity.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvabex.activity.utils.StringUtils;

/**
 * Description:收藏 取消取消收藏 关注 取消关注操作回调
 */
public class FavBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String URL = intent.getStringExtra("URL");
        // Both isFav and isFollow default to true when the extra is absent.
        boolean isFav = intent.getBooleanExtra("isFav",true);
        String accountId = intent.getStringExtra("accountId");
        boolean isFollow = intent.getBooleanExtra("isFollow",true);
        if (!StringUtils.isBlank(URL)) {
            throw null;
        }
        throw null;
    }
}
