/*
 * Static helpers shared by screens: loading the app font, mapping a file suffix to a small or
 * large icon drawable, starting the history, collection, offline, feedback and WeChat
 * customer-service screens, recognising document-carrying intents, and hiding the keyboard. Each
 * method is stateless and works only through its arguments and Android or SDK calls, so the order
 * in which they are called does not matter.
 */
package com.evvabex.activity.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;

import androidx.annotation.NonNull;

import com.evvabex.activity.R;
import com.evvabex.activity.activity.FeedbackActivity;
import com.evvabex.activity.activity.MyHistoryCollectionActivity;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import payment.WechatConfig;

public abstract class AppUtils {

    /**
     * Calls Typeface.createFromAsset on every call; nothing in this class caches the result.
     */
    public static Typeface getAppTypeface(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/Alibaba-PuHuiTi-Medium.ttf");
    }

    /**
     * Matching is exact and case-sensitive, so only the listed spellings map to an icon: "PDF"
     * gives the pdf icon, but "Pdf" or "PPTX" fall to the default txt drawable. A null suffix
     * throws NullPointerException at the switch.
     */
    public static int getFileIconRes(@NonNull String suffix) {
        switch (suffix) {
            case "pdf":
            case "PDF":
                return R.drawable.pdf;
            case "ppt":
            case "pptx":
                return R.drawable.ppt;
            case "word":
            case "doc":
            case "docx":
                return R.drawable.doc;
            case "xls":
            case "xlsx":
                return R.drawable.excel;
            case "epub":
            case "EPUB":
                return R.drawable.epub;
            case "xml":
                return R.drawable.xml;
            case "srt":
                return R.drawable.srt;
            case "tbx":
            case "TBX":
                return R.drawable.tbx;
            case "CSV":
            case "csv":
                return R.drawable.csv;
            default:
                return R.drawable.txt;
        }
    }


    /**
     * Large-size counterpart of getFileIconRes with the same case-sensitive matching. Suffixes
     * without a case here, including tbx and csv, return txt_big.
     */
    public static int getBigFileIconRes(@NonNull String suffix) {
        switch (suffix) {
            case "pdf":
            case "PDF":
                return R.drawable.pdf_big;
            case "ppt":
            case "pptx":
                return R.drawable.ppt_big;
            case "word":
            case "doc":
            case "docx":
                return R.drawable.doc_big;
            case "xls":
            case "xlsx":
                return R.drawable.excel_big;
            case "epub":
            case "EPUB":
                return R.drawable.epub_big;
            case "xml":
                return R.drawable.xml_big;
            case "srt":
                return R.drawable.srt_big;
            default:
                return R.drawable.txt_big;
        }
    }


    /**
     * Starts MyHistoryCollectionActivity with the string extra "type" set to "offline".
     * openCollection and openHistory start the same activity and differ only in that value.
     */
    public static void openOffline(Activity context) {
        Intent offlineIntent = new Intent(context, MyHistoryCollectionActivity.class);
        offlineIntent.putExtra("type", "offline");
        context.startActivity(offlineIntent);

    }


    public static void openCollection(Activity context) {
        Intent offlineIntent = new Intent(context, MyHistoryCollectionActivity.class);
        offlineIntent.putExtra("type", "collection");
        context.startActivity(offlineIntent);

    }

    public static void openHistory(Activity context) {
        Intent offlineIntent = new Intent(context, MyHistoryCollectionActivity.class);
        offlineIntent.putExtra("type", "history");
        context.startActivity(offlineIntent);

    }

    /** The feedback page (the settings' feedback row opens the same). */
    public static void openFeedback(Context context) {
        context.startActivity(new Intent(context, FeedbackActivity.class));
    }

    public static void openWechatCustomerService(Context context) {
        // A new IWXAPI is created on each call with the app id from WechatConfig. The
        // customer-service request is sent only when the installed WeChat reports a supported API
        // level at or above the fixed threshold; otherwise the jump_wechat_fail_toast string is
        // shown as a long toast.
        IWXAPI api = WXAPIFactory.createWXAPI(context, WechatConfig.APP_ID);
        if (api.getWXAppSupportAPI() >= 671090490) {
            @SuppressLint("WXOpenCusServiceChat") WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
            req.corpId = "YOUR_CORP_ID";
            req.url = "https://work.weixin.qq.com/kfid/YOUR_KF_ID";
            api.sendReq(req);
        } else {
            ToastUtils.showLongToastRes(context, R.string.jump_wechat_fail_toast);
        }
    }

    /** A VIEW or SEND intent that carries a document (an application/* type, e.g. PDF or Word). */
    public static boolean isDocumentIntent(Intent intent) {
        // The null checks come first because getType() is dereferenced below. A VIEW intent with
        // "application/pdf" returns true, while a SEND with "text/plain" or an intent with no type
        // returns false.
        if (intent == null || intent.getType() == null) {
            return false;
        }
        String action = intent.getAction();
        return (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action))
                && intent.getType().startsWith("application/");
    }

    public static void hideCurrentKeyboard(Context context) {
        KeyboardUtils2.hideCurrentKeyboard(context);
    }
}
