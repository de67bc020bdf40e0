/*
 * Fills a VIP quota popup from the UserManager user info: SVIP and VIP expiry dates, remaining
 * chat sentences, remaining document words and the cloud_num value. It then shows the popup. Dates
 * and document word counts depend on the system language: English gets a slash date and
 * thousand-based units, other languages a Chinese-style date and ten-thousand-based units. Both
 * the background layout and the confirm button close the popup.
 */
package com.evvabex.activity.popupwindow;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.UserInfo;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.UserManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import app.core.AppInitializer;

public final class VipQuotaWindow extends BasePopup{
    public VipQuotaWindow(@NonNull Context context) {
        super(context, R.layout.vip_quota_window);
    }

    @Override
    protected void onInit() {
        // Everything up to the catch is one block. An exception anywhere, such as a null user
        // info, stops filling the remaining fields, but the popup is still shown.
        try {

            ((FrameLayout) getContentView().findViewById(R.id.doc_trans_quota_window_layout)).setOnClickListener(v -> {
                Tracker.onClick(v);
                getPopupWindow().dismiss();});
            ((TextView)getContentView().findViewById(R.id.confirm)).setOnClickListener(v -> {
                Tracker.onClick(v);
                getPopupWindow().dismiss();
            });
            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            // Case-insensitive match; the SVIP expiry row stays hidden unless it holds.
            if (kotlin.text.StringsKt.equals(userInfo.getVip_type(), "svip", true)) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(userInfo.getXy_svip_expire());
                DateFormat dateFormat;
                // Any lowercased language string containing en selects the slash pattern. Others
                // get year, month and day with Chinese unit characters and no zero padding.
                String language = KeyboardUtils2.getSystemLanguage( AppInitializer.getContext()).toLowerCase();

                if (kotlin.text.StringsKt.contains(language, "en", false)) {
                    dateFormat = (DateFormat)(new SimpleDateFormat("yyyy/MM/dd"));
                } else {
                    dateFormat = (DateFormat)(new SimpleDateFormat("yyyy年M月d日"));
                }
                ((TextView) getContentView().findViewById(R.id.svip_time)).setText(dateFormat.format(calendar.getTime()));
                ((TextView) getContentView().findViewById(R.id.svip_time)).setVisibility(View.VISIBLE);
                ((TextView) getContentView().findViewById(R.id.svip_time_title)).setVisibility(View.VISIBLE);
            }

            // This check is separate from the SVIP one, so a user with vip_take_effect of 2 can
            // show both expiry rows.
            if (kotlin.text.StringsKt.equals(userInfo.getVip_type(), "vip", true) || userInfo.getVip_take_effect() == 2) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(userInfo.getXy_vip_expire());
                String language = KeyboardUtils2.getSystemLanguage( AppInitializer.getContext()).toLowerCase();
                DateFormat dateFormat;
                if (kotlin.text.StringsKt.contains(language, "en", false)) {
                    dateFormat = (DateFormat)(new SimpleDateFormat("yyyy/MM/dd"));
                } else {
                    dateFormat = (DateFormat)(new SimpleDateFormat("yyyy年M月d日"));
                }
                ((TextView) getContentView().findViewById(R.id.vip_time)).setText(dateFormat.format(calendar.getTime()));
                ((TextView) getContentView().findViewById(R.id.vip_time)).setVisibility(View.VISIBLE);
                ((TextView) getContentView().findViewById(R.id.vip_time_title)).setVisibility(View.VISIBLE);
            }

            TextView chat =  getContentView().findViewById(R.id.chat_number);
            String chatFormat = getContext().getString(R.string.chat_remaining_words);
            // The count and the sentences unit are joined into one argument for the
            // chat_remaining_words format, and the result is parsed as HTML.
            Object[] chatArgs = new Object[]{userInfo.getVip_conversation_remain()+getContext().getString(R.string.sentences)};
            String chatText = String.format(chatFormat, Arrays.copyOf(chatArgs, chatArgs.length));
            chat.setText(Html.fromHtml(chatText));
            long fileTransSpaces = userInfo.getVip_doc_download_remain();

            TextView tipsTv = getContentView().findViewById(R.id.doc_number);
            showDocumentQuota(fileTransSpaces,tipsTv);
            ((TextView) getContentView().findViewById(R.id.cmoney)).setText(userInfo.getCloud_num());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Shown even after an exception above, with whatever fields were filled so far.
        show();
    }


    /**
     * Turns a raw word count into short text and puts it into the given view, through the
     * document_remaining_words format and HTML.
     */
    public final void showDocumentQuota(long quota, @NonNull TextView numberTextView) {
        String quotaText;
        try {
            String language = KeyboardUtils2.getSystemLanguage( AppInitializer.getContext()).toLowerCase();
            // 英文按千字计，其他语言按万字计
            int m = (kotlin.text.StringsKt.contains(language, "en", false)) ? 1000 : 10000;
            // The unit m is 1000 for English and 10000 otherwise. Counts below m/100 (10 or 100)
            // stay raw with the doc_quota_zi unit.
            if (quota < m / 100) {
                quotaText = quota + getContext().getString(R.string.doc_quota_zi);
            } else {
                // vv is the count in hundredths of m, by integer division. In English, 2500 gives
                // vv 250, not a multiple of 100, so dv 2.5 goes through doc_quota_words_format;
                // 3000 gives vv 300 and a plain 3. In other languages, 12345 gives vv 123 and
                // 1.23, with the remainder truncated, not rounded.
                long vv = quota * 100 / m;
                if (vv % 100 == 0L) {
                    quotaText = vv / 100 + getContext().getString(R.string.doc_quota_pop_wanzi);
                } else {
                    double dv = (double)1.0F * (double)vv / (double)100.0F;
                    StringBuilder builder = new StringBuilder();
                    builder.append(getContext().getString(R.string.doc_quota_words_format, dv));
                    quotaText = builder.append(getContext().getString(R.string.doc_quota_pop_wanzi)).toString();
                }
            }
        } catch (Exception e) {
            // Any failure in the language lookup or formatting falls back to the raw count with
            // the doc_quota_zi unit.
            quotaText = quota + getContext().getString(R.string.doc_quota_zi);
        }

        String documentFormat = getContext().getString(R.string.document_remaining_words);
        Object[] documentArgs = new Object[]{quotaText};
        String documentText = String.format(documentFormat, Arrays.copyOf(documentArgs, documentArgs.length));
        numberTextView.setText(Html.fromHtml(documentText));
    }
}
