/*
 * Keeps a primary-clip listener attached to the system clipboard for as long as this service
 * lives. Each copy of non-empty text becomes a start request for FloatingWindowService carrying
 * operation 100 and the copied text. Binding returns an empty binder. The listener is added in
 * onCreate and removed in onDestroy.
 */
package com.evvabex.activity.service;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

/**
 * 监听剪切板变化，以在屏幕上显示出拖拽view
 */
public class ClipBoardService extends Service {

    /**
     * Returned as-is from onBind. It carries no methods, so binding only keeps the service, and
     * with it the clipboard listener, alive.
     */
    private ClipBinder binder = new ClipBinder();

    private ClipboardManager.OnPrimaryClipChangedListener clipListener;

    public ClipBoardService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        //监听复制变化
        final ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The listener is registered here and removed in onDestroy, so it stays attached to the
        // ClipboardManager only while this service is alive.
        clipboardManager.addPrimaryClipChangedListener(clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
            @Override
            public void onPrimaryClipChanged() {
                // Only the first item's text is used. A null clip or empty text ends the callback
                // without touching the overlay.
                ClipData data = clipboardManager.getPrimaryClip();
                if (data == null) return;
                ClipData.Item item = data.getItemAt(0);
                if (TextUtils.isEmpty(item.getText())) return;
                //最新值
                try {
                    // Any exception from starting the overlay service is swallowed, so a clipboard
                    // change cannot crash this service.
                    Intent intent = new Intent(getApplicationContext(), FloatingWindowService.class);
                    intent.putExtra("operation", 100);
                    intent.putExtra("copyValue", item.getText().toString());
                    getApplicationContext().startService(intent);
                } catch (Exception e) {
                }
            }
        });
    }

    public class ClipBinder extends Binder {
    }

    @Override
    public void onStart(Intent intent, int startId) {

    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        if (clipListener != null) {
            ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(clipListener);
            clipListener = null;
        }
    }

}
