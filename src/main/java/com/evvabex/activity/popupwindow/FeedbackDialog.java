/*
 * Builds a feedback AlertDialog whose body lists device, app and account details, and connects its
 * two buttons to an optional caller listener. createFeedbackDialog adds the detail lines one at a
 * time into a shared Ref holder and then puts that text into the content view. The positive-button
 * handler reads the same holder to copy exactly that text to the clipboard before it notifies the
 * listener. The dialog is returned unshown, so showing and dismissing it are up to the caller.
 */
package com.evvabex.activity.popupwindow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.UserManager;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;


public abstract class FeedbackDialog {
    /**
     * Single companion instance holding the factory; showFeedbackDialog forwards to it.
     */
    public static final Companion Companion = new Companion(null);

    /**
     * Each callback runs after that button's own work: the positive one after the clipboard copy,
     * the negative one after click tracking only.
     */
    public interface DialogActionListener {
        void onPositiveClick();
        void onNegativeClick();
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * context must be non-null. documentId, webUrl and listener may be null. Any exception
         * while filling the view is swallowed and a dialog is still returned, possibly with empty
         * text or with buttons that have no handlers.
         */
        public final AlertDialog createFeedbackDialog(Context context, String documentId, String webUrl, DialogActionListener listener) {
            Intrinsics.checkNotNullParameter(context, "context");
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.feedback_dialog_layout, null);
            builder.setView(view);
            try {
                TextView contentText = view.findViewById(R.id.dialog_content);
                final Button negativeButton = view.findViewById(R.id.negative_button);
                final Button positiveButton = view.findViewById(R.id.positive_button);
                TextView weixinTipsText = view.findViewById(R.id.go_weixin_tips);
                String model = Build.MODEL;
                String manufacturer = Build.MANUFACTURER;
                String deviceModel = manufacturer + " " + model;
                String systemVersion = Build.VERSION.RELEASE;
                // Device and account details, shown in the dialog and copied by the positive button
                final Ref.ObjectRef dialogHolder = new Ref.ObjectRef();
                dialogHolder.element = context.getString(R.string.device_model) + "：" + deviceModel + "\n";
                dialogHolder.element = ((String)dialogHolder.element) + context.getString(R.string.system_version) + "：" + systemVersion + "\n";
                // If the app's own package info can't be read, the version line is left out and
                // the remaining lines are still added.
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    Intrinsics.checkNotNullExpressionValue(packageInfo, "getPackageInfo(...)");
                    String versionName = packageInfo.versionName;
                    int versionCode = packageInfo.versionCode;
                    // Name and code are joined with no separator, so versionName "1.2" and
                    // versionCode 5 show as "1.25".
                    dialogHolder.element = ((String)dialogHolder.element) + context.getString(R.string.app_version) + "：" + versionName + versionCode + "\n";
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                dialogHolder.element = ((String)dialogHolder.element) + context.getString(R.string.current_language) + "：" + KeyboardUtils2.getLanguageConstant(context) + "\n";
                dialogHolder.element = ((String)dialogHolder.element) + "SSID：" + AppLog.getSsid() + "\n";
                dialogHolder.element = ((String)dialogHolder.element) + "DeviceID：" + SdkUtil.getDeviceId(context) + "\n";
                // The user line is added only when user info exists.
                if (UserManager.getInstance().getUserInfo() != null) {
                    dialogHolder.element = ((String)dialogHolder.element) + "UserID：" + UserManager.getInstance().getUserInfo().getId() + "\n";
                }
                if (documentId != null) {
                    dialogHolder.element = ((String)dialogHolder.element) + context.getString(R.string.document_id) + "：" + documentId + "\n";
                }
                if (webUrl != null) {
                    dialogHolder.element = ((String)dialogHolder.element) + context.getString(R.string.web_url) + "：" + webUrl + "\n";
                }
                // Each appended line ends in "\n", so only the last newline is trimmed. For
                // example, "…DeviceID：x\n" becomes "…DeviceID：x".
                if (StringsKt.endsWith((String) dialogHolder.element, "\n", false)) {
                    String details = (String) dialogHolder.element;
                    String substring = details.substring(0, details.length() - 1);
                    Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
                    dialogHolder.element = substring;
                }
                contentText.setText((CharSequence) dialogHolder.element);
                String tipsTemplate = context.getString(R.string.go_weixin_tips);
                Intrinsics.checkNotNullExpressionValue(tipsTemplate, "getString(...)");
                // Formatting with no arguments only processes the template's format syntax. The
                // result is then parsed as HTML, so the string resource can carry markup.
                String tipsHtml = String.format(tipsTemplate);
                Intrinsics.checkNotNullExpressionValue(tipsHtml, "format(...)");
                weixinTipsText.setText(Html.fromHtml(tipsHtml));
                negativeButton.setOnClickListener(clickedView -> onNegativeClick(listener, clickedView));
                // The handler gets the same holder, so the clipboard receives the text shown in
                // the dialog.
                positiveButton.setOnClickListener(clickedView -> onPositiveClick(context, dialogHolder, listener, clickedView));
            } catch (Exception ignored) {
            }
            AlertDialog dialog = builder.create();
            Intrinsics.checkNotNullExpressionValue(dialog, "create(...)");
            return dialog;
        }

        /**
         * Logs the click first. A null listener makes the click do nothing more; the dialog is not
         * dismissed here.
         */
        private static final void onNegativeClick(DialogActionListener dialogActionListener, View view) {
            Tracker.onClick(view);
            if (dialogActionListener != null) {
                dialogActionListener.onNegativeClick();
            }
        }

        /**
         * Copies before notifying, so the details are already on the clipboard when the listener
         * runs.
         */
        private static final void onPositiveClick(Context context, Ref.ObjectRef dialogHolder, DialogActionListener dialogActionListener, View view) {
            Tracker.onClick(view);
            KeyboardUtils2.copyToClipboard(context, (CharSequence) dialogHolder.element);
            if (dialogActionListener != null) {
                dialogActionListener.onPositiveClick();
            }
        }
    }

    /**
     * Returns the same unshown dialog as the companion method; the caller still has to call
     * show().
     */
    public static final AlertDialog showFeedbackDialog(Context context, String documentId, String webUrl, DialogActionListener listener) {
        return Companion.createFeedbackDialog(context, documentId, webUrl, listener);
    }
}
