/*
 * Provides a full-window bottom menu of actions for one glossary: import entries, get a share
 * code, export to a spreadsheet, send feedback, or cancel. The constructor inflates the layout
 * into a focusable PopupWindow and binds each row to a static handler that receives this instance
 * and reads its dictId, dictName, activity and window. The import, export, feedback and cancel
 * handlers dismiss the window at once. The share handler dismisses it only when the server returns
 * a code. Export runs on an OkHttp callback thread, streams the reply into the public Documents
 * directory, and posts every outcome back to the main thread through a Handler.
 */
package com.evvabex.activity.popupwindow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.AddGlossaryActivity;
import com.evvabex.activity.utils.AppUtils;
import com.evvabex.activity.utils.CacheCleaner;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.StringUtils;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.DrawableTextView;

import app.core.AppInitializer;
import app.network.ApiClient;
import app.network.ApiClient3;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import popup.ShareCodePopup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Bottom menu for a glossary. dictId and dictName are the glossary's, given by the caller, and
 * every request and intent below sends them.
 */
public final class GlossaryEntryMorePopup {
    /**
     * Hosts the popup. It is also used to start the import screen, to show the feedback dialog and
     * share-code popup, and to show toasts.
     */
    private final Activity activity;
    private View contentView;
    private String dictId;
    private String dictName;
    /**
     * The window shared by all handlers, which dismiss it when their action starts or completes.
     */
    private PopupWindow popupWindow;

    public GlossaryEntryMorePopup(Activity activity, String dictName, String dictId) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
        this.dictId = dictId;
        this.dictName = dictName;
        View contentView = LayoutInflater.from(activity).inflate(R.layout.glossary_entry_more_popwindow, null);
        Intrinsics.checkNotNullExpressionValue(contentView, "inflate(...)");
        this.contentView = contentView;
        // The popup covers the whole window.
        this.popupWindow = new PopupWindow(this.contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Outside touchability, a background drawable and focusability together let taps outside
        // and the back key close the window.
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.setAnimationStyle(R.style.popup_anim);
        this.popupWindow.setBackgroundDrawable(new BitmapDrawable());
        this.popupWindow.setFocusable(true);
        ((DrawableTextView) this.contentView.findViewById(R.id.glossary_entry_import)).setOnClickListener(view -> importGlossary(this, view));
        ((DrawableTextView) this.contentView.findViewById(R.id.glossary_entry_share)).setOnClickListener(view -> shareGlossary(this, view));
        ((DrawableTextView) this.contentView.findViewById(R.id.glossary_entry_export)).setOnClickListener(view -> exportGlossary(this, view));
        ((DrawableTextView) this.contentView.findViewById(R.id.feedback)).setOnClickListener(view -> openFeedback(this, view));
        ((TextView) this.contentView.findViewById(R.id.cancel)).setOnClickListener(view -> dismissOnCancel(this, view));
    }

    /**
     * Static accessors used by the anonymous callbacks below.
     */
    public static final String getDictName(GlossaryEntryMorePopup glossaryEntryMorePopup) {
        return glossaryEntryMorePopup.dictName;
    }

    public static final PopupWindow getPopupWindow(GlossaryEntryMorePopup glossaryEntryMorePopup) {
        return glossaryEntryMorePopup.popupWindow;
    }

    public final Activity getActivity() {
        return this.activity;
    }

    /**
     * The opened screen gets type "file" plus the glossary's name and id. Its result returns to
     * the activity with request code 400.
     */
    private static final void importGlossary(GlossaryEntryMorePopup glossaryEntryMorePopup, View view) {
        Tracker.onClick(view);
        Intent intent = new Intent(glossaryEntryMorePopup.activity, AddGlossaryActivity.class);
        intent.putExtra("type", "file");
        intent.putExtra("dict_name", glossaryEntryMorePopup.dictName);
        intent.putExtra("dict_id", glossaryEntryMorePopup.dictId);
        glossaryEntryMorePopup.activity.startActivityForResult(intent, 400);
        // Slides the new screen in from the bottom before the menu closes.
        glossaryEntryMorePopup.activity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fake_anim);
        glossaryEntryMorePopup.popupWindow.dismiss();
        DataTrackingUtil.trackSimpleEvent("click_import_entry_btn");
    }

    /**
     * Requests a share code for the glossary. If building the body throws JSONException, it is
     * rethrown unchecked and no request is sent.
     */
    private static final void shareGlossary(GlossaryEntryMorePopup glossaryEntryMorePopup, View view) {
        Tracker.onClick(view);
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("user_id", UserManager.getInstance().getUserId());
            jSONObject.put("os_type", "android");
            jSONObject.put("dict_id", glossaryEntryMorePopup.dictId);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // Success, network failure and server error each go to a separate callback below.
        ApiClient3.postDefault(UrlManager.Companion.getInstance().getOwnUserDictUrl() + "share_code/generate", jSONObject, new ApiClient3.ResultCallback() {
            @Override
            public void onSuccess(JSONObject resultJson) {
                Intrinsics.checkNotNullParameter(resultJson, "resultJson");
                try {
                    // The menu closes only on success; after a failure it stays open behind the
                    // toast.
                    GlossaryEntryMorePopup.getPopupWindow(glossaryEntryMorePopup).dismiss();
                    // If the reply has no share_code, getString throws and the catch ends
                    // silently, with the menu already dismissed.
                    String shareCode = resultJson.getString("share_code");
                    Intrinsics.checkNotNull(shareCode);
                    new ShareCodePopup(glossaryEntryMorePopup.getActivity(), shareCode);
                    DataTrackingUtil.trackEvent("click_get_share_code_btn", "share_code", shareCode);
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure2() {
                // Network failure shows the generic network error; a server-reported error shows
                // the share-code failure message instead.
                ToastUtils.showNetError(glossaryEntryMorePopup.getActivity());
            }

            @Override
            public void onError(String e) {
                Intrinsics.checkNotNullParameter(e, "e");
                ToastUtils.showLongToastRes(glossaryEntryMorePopup.getActivity(), R.string.share_code_generation_failed);
            }
        });
    }

    /**
     * Starts the export and dismisses the menu without waiting. The result arrives later as a
     * toast or a share of the written file.
     */
    private static final void exportGlossary(final GlossaryEntryMorePopup glossaryEntryMorePopup, View view) {
        Tracker.onClick(view);
        DataTrackingUtil.trackSimpleEvent("click_export_glossary_btn");
        ToastUtils.showLongToast(AppInitializer.getContext(), "导出中...");
        JSONObject jSONObject = new JSONObject();
        try {
            // The user id is resolved from the application context, and the language comes from
            // the activity.
            jSONObject.put("user_id", UserManager.getInstance().resolveUserId(AppInitializer.getContext()));
            jSONObject.put("dict_id", glossaryEntryMorePopup.dictId);
            jSONObject.put("file_type", "xlsx");
            jSONObject.put("lang", KeyboardUtils2.getLanguageCode(glossaryEntryMorePopup.activity));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // OkHttp runs callbacks off the main thread, so every toast and the share are posted
        // through this main-looper Handler.
        final Handler handler = new Handler(Looper.getMainLooper());
        ApiClient.getInstance().postJsonAsync(UrlManager.Companion.getInstance().getOwnUserDictUrl() + "export", jSONObject).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Intrinsics.checkNotNullParameter(call, "call");
                Intrinsics.checkNotNullParameter(e, "e");
                handler.post(() -> showExportFailed());
            }

            @Override
            public void onResponse(Call call, Response response) {
                String decodedFileName;
                Intrinsics.checkNotNullParameter(call, "call");
                Intrinsics.checkNotNullParameter(response, "response");
                InputStream in = null;
                FileOutputStream out = null;
                try {
                    // The server names the file in Content-Disposition; otherwise dict name plus timestamp is used
                    try {
                        String contentDisposition = response.header("Content-Disposition");
                        if (!TextUtils.isEmpty(contentDisposition)) {
                            Intrinsics.checkNotNull(contentDisposition);
                            // Removes the literal prefix "attachment; filename = " with its
                            // spaces. For example, "attachment; filename = terms.xlsx" leaves
                            // "terms.xlsx", which is then passed to StringUtils.urlDecode. A
                            // header in another form keeps its text in the name.
                            String fileName = StringsKt.replace(contentDisposition, "attachment; filename = ", "", false);
                            decodedFileName = StringUtils.urlDecode(fileName);
                        } else {
                            decodedFileName = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        decodedFileName = null;
                    }
                    // 2 KB copy buffer for streaming the body to disk.
                    byte[] buf = new byte[2048];
                    ResponseBody body = response.body();
                    Intrinsics.checkNotNull(body);
                    String mediaType = String.valueOf(body.contentType());
                    // Matches an "application/json" content type, with or without parameters such
                    // as a charset. A JSON reply is read to the end and counts as a failed export.
                    if (body.contentType() != null && "application".equals(body.contentType().type()) && "json".equals(body.contentType().subtype())) {
                        ResponseBody body2 = response.body();
                        Intrinsics.checkNotNull(body2);
                        // Reading string() consumes and closes the body; its content is discarded.
                        body2.string();
                        handler.post(() -> showExportFailedForJson());
                        return;
                    }
                    if (!TextUtils.isEmpty(decodedFileName)) {
                        Intrinsics.checkNotNull(decodedFileName);
                    } else {
                        // The fallback name is the dict name, a 14-digit local timestamp from this
                        // pattern, and ".xlsx".
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                        decodedFileName = getDictName(glossaryEntryMorePopup) + simpleDateFormat.format(new Date()) + "." + "xlsx";
                    }
                    ResponseBody body3 = response.body();
                    Intrinsics.checkNotNull(body3);
                    in = body3.byteStream();
                    // Held in a Ref so the posted task can reach the file after this method
                    // returns.
                    Ref.ObjectRef outputFile = new Ref.ObjectRef();
                    File documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                    outputFile.element = new File(documentsDir, decodedFileName);
                    // Rejects names that resolve outside Documents. For example, "../x.xlsx"
                    // canonicalises to Documents' parent and throws here, which the outer catch
                    // reports as a failed export.
                    if (!((File) outputFile.element).getCanonicalPath().startsWith(documentsDir.getCanonicalPath() + File.separator)) {
                        throw new IOException("Invalid file name: " + decodedFileName);
                    }
                    // FileOutputStream truncates an existing file with the same name, so a repeat
                    // export overwrites it.
                    out = new FileOutputStream((File) outputFile.element);
                    // Copies in chunks until read returns -1 at the end of the stream.
                    while (true) {
                        int len = in.read(buf);
                        if (len == -1) break;
                        out.write(buf, 0, len);
                    }
                    out.flush();
                    // The share is posted only after the whole body has been written and flushed.
                    handler.post(() -> openExportedFile(outputFile));
                } catch (Exception e) {
                    // Any failure, including the path check, a missing body or a write error, ends
                    // in the export-failed toast.
                    handler.post(() -> showExportFailedOnError());
                } finally {
                    // Both streams are closed whatever the outcome, and close errors are ignored.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }

            // The three failure helpers show the same toast, one each for a JSON reply, an
            // exception while saving, and a network failure.
            private void showExportFailedForJson() {
                ToastUtils.showLongToastRes(AppInitializer.getContext(), R.string.export_failed);
            }

            // Runs on the main thread and passes the written file to KeyboardUtils2.shareFile.
            private void openExportedFile(Ref.ObjectRef outputFile) {
                KeyboardUtils2.shareFile(AppInitializer.getContext(), (File)outputFile.element, "csv");
            }

            private void showExportFailedOnError() {
                ToastUtils.showLongToastRes(AppInitializer.getContext(), R.string.export_failed);
            }

            private void showExportFailed() {
                ToastUtils.showLongToastRes(AppInitializer.getContext(), R.string.export_failed);
            }
        });
        // Dismissed right after enqueueing, before any response arrives.
        glossaryEntryMorePopup.popupWindow.dismiss();
    }

    /**
     * Opens the feedback dialog with null document id and URL, so those lines are left out of its
     * details.
     */
    private static final void openFeedback(final GlossaryEntryMorePopup glossaryEntryMorePopup, View view) {
        Tracker.onClick(view);

        // Holds the dialog so the listener can dismiss it
        Ref.ObjectRef dialog = new Ref.ObjectRef();

        dialog.element = FeedbackDialog.Companion.createFeedbackDialog(glossaryEntryMorePopup.activity, null, null, new FeedbackDialog.DialogActionListener() {
            @Override
            public void onPositiveClick() {
                if (dialog.element != null) {
                    AlertDialog alertDialog = (AlertDialog) dialog.element;
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    // FeedbackDialog has already copied the details to the clipboard before
                    // calling this, so they are available when customer service opens. The session
                    // reset follows.
                    AppUtils.openWechatCustomerService(glossaryEntryMorePopup.getActivity());
                    CacheCleaner.SessionResetter.reset();
                }
            }

            @Override
            public void onNegativeClick() {
                if (dialog.element != null) {
                    AlertDialog alertDialog = (AlertDialog) dialog.element;
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                }
            }
        });
        AlertDialog alertDialog = (AlertDialog) dialog.element;
        // A transparent window background leaves only the inflated layout visible, without the
        // default dialog frame.
        Window window = alertDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(R.color.transparant);
        }
        alertDialog.show();
        // The menu is closed after the dialog is shown, and the click is then logged.
        glossaryEntryMorePopup.popupWindow.dismiss();
        DataTrackingUtil.trackSimpleEvent("click_feedback_btn");
    }

    /**
     * Closes the menu without doing anything else.
     */
    private static final void dismissOnCancel(GlossaryEntryMorePopup glossaryEntryMorePopup, View view) {
        Tracker.onClick(view);
        glossaryEntryMorePopup.popupWindow.dismiss();
    }
}
