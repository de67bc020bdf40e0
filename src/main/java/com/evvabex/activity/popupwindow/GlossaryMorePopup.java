/*
 * Shows a drop-down menu of actions for one user glossary: request a share code, import entries
 * from a file, export the glossary as an xlsx file, or open a feedback dialog. The constructor
 * inflates the layout once and wires every button, while showAt stores the dictionary id and name
 * in fields that the click handlers read only when clicked, so each click uses the values from the
 * latest showAt call. Network callbacks for export run off the main thread and post every toast or
 * file-open back through a main-looper Handler. Each action ends by dismissing the popup.
 */
package com.evvabex.activity.popupwindow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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

import app.core.AppInitializer;
import app.network.ApiClient;
import app.network.ApiClient3;
import popup.ShareCodePopup;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.AddGlossaryActivity;
import com.evvabex.activity.utils.AppUtils;
import com.evvabex.activity.utils.CacheCleaner;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.DensityUtils;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.StringUtils;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.DrawableTextView;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import kotlin.text.StringsKt;

/**
 * 词库更多操作弹窗
 */
public final class GlossaryMorePopup {
    /**
     * Empty until showAt is called, so a click before any showAt sends an empty dict_id.
     */
    private String dictId = "";
    private String dictName = "";

    private final Activity activity;
    private View contentView;
    private PopupWindow popupWindow;

    public GlossaryMorePopup(Activity activity) {
        this.activity = activity;
        contentView = LayoutInflater.from(activity).inflate(R.layout.glossary_word_more_window, null);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.popup_anim);
        // A non-null background is what lets outside touches and the back key close a PopupWindow
        // on older platform versions, together with setOutsideTouchable and setFocusable.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);

        ((DrawableTextView) contentView.findViewById(R.id.add_code)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Tracker.onClick(view);
                JSONObject getShareCodeObj = new JSONObject();
                try {
                    getShareCodeObj.put("user_id", UserManager.getInstance().getUserId());
                    getShareCodeObj.put("os_type", "android");
                    getShareCodeObj.put("dict_id", dictId);
                } catch (JSONException e) {
                    // A failure to build the request body is rethrown unchecked, so no request is
                    // sent in that case.
                    throw new RuntimeException(e);
                }
                String url = UrlManager.Companion.getInstance().getOwnUserDictUrl() + "share_code/generate";
                ApiClient3.postDefault(url, getShareCodeObj, new ApiClient3.ResultCallback() {
                    @Override
                    public void onFailure2() {
                        ToastUtils.showNetErrorToast(getActivity());
                    }

                    @Override
                    public void onSuccess(JSONObject resultJson) {
                        Intrinsics.checkNotNullParameter(resultJson, "resultJson");
                        try {
                            // The popup is dismissed only once a share code arrives; on failure or
                            // error it stays open and only a toast is shown.
                            popupWindow.dismiss();
                            String shareCode = resultJson.getString("share_code");
                            new ShareCodePopup(getActivity(), shareCode);
                            DataTrackingUtil.trackEvent("click_get_share_code_btn", "share_code", shareCode);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onError(String e) {
                        Intrinsics.checkNotNullParameter(e, "e");
                        ToastUtils.showLongToastRes(getActivity(), R.string.share_code_generation_failed);
                    }
                });
            }
        });
        ((DrawableTextView) contentView.findViewById(R.id.add_file)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Tracker.onClick(view);
                Intent intent = new Intent(activity, AddGlossaryActivity.class);
                intent.putExtra("type", "file");
                intent.putExtra("dict_name", dictName);
                intent.putExtra("dict_id", dictId);
                // Request code 400 comes back to the hosting activity's onActivityResult, which
                // must handle it to react to the import.
                activity.startActivityForResult(intent, 400);
                activity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fake_anim);
                popupWindow.dismiss();
                DataTrackingUtil.trackSimpleEvent("click_import_entry_btn");
            }
        });
        ((DrawableTextView) contentView.findViewById(R.id.outport)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Tracker.onClick(view);
                DataTrackingUtil.trackSimpleEvent("click_export_glossary_btn");
                // The toast uses the application context, so it still shows if the activity goes
                // away while the export runs.
                ToastUtils.showLongToast(AppInitializer.getContext(), "导出中...");
                JSONObject exportObj = new JSONObject();
                try {
                    exportObj.put("user_id", UserManager.getInstance().resolveUserId(AppInitializer.getContext()));
                    exportObj.put("dict_id", dictId);
                    exportObj.put("file_type", "xlsx");
                    exportObj.put("lang", KeyboardUtils2.getLanguage(activity));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // OkHttp invokes enqueue callbacks on a background thread, so every UI call below
                // is posted through this main-looper handler.
                Handler handler = new Handler(Looper.getMainLooper());
                ApiClient.getInstance().postJsonAsync(UrlManager.Companion.getInstance().getOwnUserDictUrl() + "export", exportObj).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Intrinsics.checkNotNullParameter(call, "call");
                        Intrinsics.checkNotNullParameter(e, "e");
                        handler.post(() -> ToastUtils.showLongToastRes(AppInitializer.getContext(), R.string.export_failed));
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        Intrinsics.checkNotNullParameter(call, "call");
                        Intrinsics.checkNotNullParameter(response, "response");
                        String dispositionFileName;
                        try {
                            // Removes the literal, case-sensitive prefix "attachment; filename = "
                            // and URL-decodes the rest; a header in any other format is decoded
                            // whole, and a missing header or parse error leaves the name null so
                            // the fallback name is used.
                            dispositionFileName = response.header("Content-Disposition");
                            if (!TextUtils.isEmpty(dispositionFileName)) {
                                Intrinsics.checkNotNull(dispositionFileName);
                                dispositionFileName = StringUtils.urlDecode(StringsKt.replace(dispositionFileName, "attachment; filename = ", "", false));
                            } else {
                                dispositionFileName = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            dispositionFileName = null;
                        }
                        byte[] b = new byte[2048];
                        InputStream is = null;
                        FileOutputStream fos = null;
                        try {
                            ResponseBody body = response.body();
                            Intrinsics.checkNotNull(body);
                            // The content type must equal exactly "application/json" to count as a
                            // server error reply; a value with a charset parameter does not match
                            // and is saved as a file. string() reads and closes the body before
                            // the failure toast.
                            if (TextUtils.equals("application/json", String.valueOf(body.contentType()))) {
                                ResponseBody body2 = response.body();
                                Intrinsics.checkNotNull(body2);
                                body2.string();
                                handler.post(() -> ToastUtils.showLongToastRes(AppInitializer.getContext(), R.string.export_failed));
                                return;
                            }
                            String fileName;
                            if (!TextUtils.isEmpty(dispositionFileName)) {
                                Intrinsics.checkNotNull(dispositionFileName);
                                fileName = dispositionFileName;
                            } else {
                                // Fallback name is the dictionary name, a 14-digit local timestamp
                                // and ".xlsx", for example a dictionary "Med" gives "Med" followed
                                // by the digits and ".xlsx".
                                SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                                fileName = dictName + df.format(new Date()) + "." + "xlsx";
                            }
                            ResponseBody body3 = response.body();
                            Intrinsics.checkNotNull(body3);
                            is = body3.byteStream();
                            ObjectRef filepath = new ObjectRef();
                            File documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                            // getName keeps only the last path segment, so "x/../report.xlsx"
                            // becomes "report.xlsx"; the canonical-path check then throws unless
                            // the target sits directly inside the public Documents directory, and
                            // the catch below turns that into the export-failed toast.
                            File target = new File(documentsDir, new File(fileName).getName());
                            String dirPath = documentsDir.getCanonicalPath();
                            if (!target.getCanonicalPath().startsWith(dirPath + File.separator)) {
                                throw new IOException("Invalid file name: " + fileName);
                            }
                            filepath.element = target;
                            fos = new FileOutputStream((File) filepath.element);
                            // Copies the body in 2048-byte chunks until read returns -1 at end of
                            // stream.
                            while (true) {
                                int len = is.read(b);
                                if (len == -1) {
                                    break;
                                }
                                fos.write(b, 0, len);
                            }
                            fos.flush();
                            // ObjectRef holds the file because a lambda can only capture
                            // effectively final locals.
                            handler.post(() -> KeyboardUtils2.openFile(AppInitializer.getContext(), (File) filepath.element, "csv"));
                        } catch (Exception e) {
                            handler.post(() -> ToastUtils.showLongToastRes(AppInitializer.getContext(), R.string.export_failed));
                        } finally {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException ignored) {
                                }
                            }
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException ignored) {
                                }
                            }
                        }
                    }
                });
                // Runs right after enqueue, so the popup closes while the export is still in
                // progress.
                popupWindow.dismiss();
            }
        });
        ((DrawableTextView) contentView.findViewById(R.id.feedback_title)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Tracker.onClick(view);
                ObjectRef dialogHolder = new ObjectRef();
                Dialog feedbackDialog = FeedbackDialog.showFeedbackDialog(activity, null, null, new FeedbackDialog.DialogActionListener() {
                    @Override
                    public void onNegativeClick() {
                        if (dialogHolder.element != null) {
                            Dialog dialog = (AlertDialog) dialogHolder.element;
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onPositiveClick() {
                        if (dialogHolder.element != null) {
                            Dialog dialog = (AlertDialog) dialogHolder.element;
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            // Only after dismissing the dialog, customer service is opened and the
                            // session state is reset.
                            AppUtils.openWechatCustomerService(getActivity());
                            CacheCleaner.SessionResetter.reset();
                        }
                    }
                });
                dialogHolder.element = feedbackDialog;
                Window window = feedbackDialog.getWindow();
                if (window != null) {
                    // A transparent window background lets the dialog layout's own shape show
                    // instead of the default frame.
                    window.setBackgroundDrawableResource(R.color.transparant);
                }
                ((AlertDialog) dialogHolder.element).show();
                popupWindow.dismiss();
                DataTrackingUtil.trackSimpleEvent("click_feedback_btn");
            }
        });
    }

    public final Activity getActivity() {
        return activity;
    }

    /**
     * Must be called before any click so the handlers see this dictionary; the popup is shifted 42
     * dp left and 6 dp down from the anchor's lower-left corner.
     */
    public final void showAt(View anchor, String dictName, String dictId) {
        Intrinsics.checkNotNullParameter(anchor, "anchor");
        Intrinsics.checkNotNullParameter(dictName, "dictName");
        Intrinsics.checkNotNullParameter(dictId, "dictId");
        this.dictId = dictId;
        this.dictName = dictName;
        popupWindow.showAsDropDown(anchor, DensityUtils.dpToPx(activity, -42.0f), DensityUtils.dpToPx(activity, 6.0f));
    }
}
