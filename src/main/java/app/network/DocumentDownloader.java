/*
 * Downloads a document for a file id and reports the outcome through a DownloadListener, choosing
 * the endpoint, file suffix and notification behaviour from an integer download type. download
 * first tries to reuse a stored local copy for types 2 and 3, may ask for confirmation on mobile
 * data, and then hands off to startDownload. startDownload builds the URL, posts an ongoing
 * notification for types 0, 2 and 3, and enqueues a request whose DownloadCallback writes the file
 * into the public Documents folder. fetchDownloadInfo separately asks the server whether a
 * download is allowed or must be paid for. The one shared instance keeps a counter that gives each
 * notifying download its own notification id.
 */
package app.network;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.model.FileData;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.StringUtils;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;

import app.core.AppInitializer;
import popup.DocQuotaPopup;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentDownloader {

    private static DocumentDownloader instance;
    /**
     * Next notification id. startDownload hands the current value to each download but increments
     * it only for types 0, 2 and 3, so those downloads get 0, 1, 2 and so on.
     */
    private int notificationId;
    /**
     * Public Documents directory, resolved once for the instance. resolveFileName creates it if it
     * is missing, and every downloaded file is written here, so each stored path is this value
     * plus "/" plus the resolved name.
     */
    String documentsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath();

    private DocumentDownloader() {
    }

    public static DocumentDownloader getInstance() {
        if (instance == null) {
            instance = new DocumentDownloader();
        }
        return instance;
    }

    /**
     * Receives download outcomes. DownloadCallback delivers them through the main-thread handler,
     * while a cached hit in download calls onSuccess directly with the existing path.
     */
    public interface DownloadListener {
        void onFailed();

        void onSuccess(String name);

        void onProgress(int progress);
    }

    /**
     * Outcome of fetchDownloadInfo. At most one method is called directly per successful reply,
     * and onAllowed can also come later from the pay popup's confirm callback.
     */
    public interface PayInfoCallback {
        void onAllowed();

        void onFreeQuota(int surplusTimes, boolean isDocQuotaExhausted);

        void onPayRequired(long totalRemain, long usedWord, DocQuotaPopup.PayCallback callback);
    }


    /**
     * downType drives the behaviour traced in startDownload: 0, 2 and 3 notify, 1, 4, 6 and 7 use
     * the read endpoint, and 5 reads with content_mode=original. wordCount is a size text checked
     * for "M" or "G", and isUncomparison selects the translation path fields.
     */
    public void download(Context context, String fileId, String fileName, String fileType, String wordCount,
                         FileData fileData, int downType, boolean isUncomparison, DownloadListener listener) {
        String path = "";
        // Types 2 and 3 reuse an earlier download. The path comes from the translation fields when
        // isUncomparison is set and from the plain fields otherwise, and the second field of each
        // pair is used when the record's type differs from the requested fileType.
        if ((downType == 2 || downType == 3) && fileData != null) {
            if (isUncomparison) {
                if (!TextUtils.equals(fileData.getFileType(), fileType)) {
                    path = fileData.getDownloadTranslationPath2();
                } else {
                    path = fileData.getDownloadTranslationPath();
                }
            } else {
                if (!TextUtils.equals(fileData.getFileType(), fileType)) {
                    path = fileData.getDownloadPath2();
                } else {
                    path = fileData.getDownloadPath();
                }
            }

            File file = null;
            if (!TextUtils.isEmpty(path)) {
                file = new File(path);
            }
            // The file must still exist and its path must contain the requested type text; for
            // example, a stored ".../report.pdf" serves fileType "pdf". Otherwise the code falls
            // through to a fresh download.
            if (file != null && file.exists() && path.contains(fileType)) {
                switch (downType) {
                    case 2:
                        KeyboardUtils2.openWithViewer(context, file, fileData.getFileType());
                        break;
                    case 3:
                        KeyboardUtils2.openWithPreview(context, file, fileData.getFileType());
                        break;
                }
                // Reports success with the existing path and skips the network entirely, so no
                // notification is posted.
                listener.onSuccess(file.getPath());
                return;
            }
        }

        // Types 1 and 6 never prompt. For other types, a size text such as "12M" or "1.5G" while
        // off Wi-Fi shows a confirm dialog, and the download starts only on confirm; cancel closes
        // the dialog with no listener call.
        if (downType != 1 && downType != 6) {
            if (!TextUtils.isEmpty(wordCount)) {
                if (!KeyboardUtils2.isWifiConnected(context)
                        && (wordCount.contains("M") || wordCount.contains("G"))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dialog);
                    builder.setMessage(context.getString(R.string.confirm_download_tips));
                    builder.setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Tracker.onClick(dialog, which);
                            startDownload(fileId, fileName, fileType, fileData, downType, isUncomparison, listener);
                        }
                    });
                    builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Tracker.onClick(dialog, which);
                        }
                    });
                    builder.show();
                } else {
                    startDownload(fileId, fileName, fileType, fileData, downType,isUncomparison, listener);
                }
                // This return stops a second startDownload after the dialog or direct start above.
                // An empty wordCount falls through and starts at once.
                return;
            }
        }
        startDownload(fileId, fileName, fileType, fileData, downType,isUncomparison, listener);
    }

    /**
     * Posts the user id, platform and app version to the document's "/download/info" endpoint and
     * turns the reply into a PayInfoCallback call. Network and server errors only show a toast and
     * never call the listener.
     */
    public void fetchDownloadInfo(String userId, String fileId, PayInfoCallback listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", userId);
            jsonObject.put("os_type", "android");
            jsonObject.put("version", KeyboardUtils2.getAppVersion(AppInitializer.getContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = UrlManager.Companion.getInstance().getDocUrl(fileId);
        url += "/download/info";
        ApiClient3.postDefault(url, jsonObject, new ApiClient3.ResultCallback() {

            @Override
            public void onFailure2() {
                super.onFailure2();
                ToastUtils.showNetError(AppInitializer.getContext());
            }

            @Override
            public void onErrorWithBody(String errorCode, JSONObject jsonObject) {
                super.onErrorWithBody(errorCode, jsonObject);
                // Error code "-2" gets its own message, and any other code shows the generic
                // download failure text.
                if (TextUtils.equals("-2", errorCode)) {
                    ToastUtils.showLongToast(AppInitializer.getContext(), AppInitializer.getContext().getString(R.string.user_doc_error));
                } else {
                    ToastUtils.showLongToast(AppInitializer.getContext(), AppInitializer.getContext().getString(R.string.download_request_failed));
                }
            }

            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                try {
                    // These three keys are required. A missing or mistyped one throws, lands in
                    // the catch below and shows the failure toast with no listener call.
                    long totalRemain = result.getLong("total_doc_translate_remain");
                    long wordCount = result.getLong("word_count");
                    boolean isAllow = result.getBoolean("is_allow");
                    if (isAllow) {
                        int payType = result.getInt("pay_type");
                        boolean isDownload = result.getBoolean("is_already_download");
                        // Pay types 0, 7 and 8 need payment confirmation unless this file was
                        // already downloaded. In that case onAllowed runs only when the popup's
                        // confirm fires.
                        if ((payType == 0 || payType == 7 || payType == 8) && !isDownload) {
                            listener.onPayRequired(totalRemain, wordCount, new DocQuotaPopup.PayCallback() {
                                @Override
                                public void onConfirm() {
                                    listener.onAllowed();
                                }
                            });
                        } else {
                            listener.onAllowed();
                        }
                    } else {
                        JSONObject payDetail = result.getJSONObject("pay_detail");
                        // pay_type is read as text in this branch. "-4" and "-5" mark an exhausted
                        // quota and route to the pay popup, and any other value reports the
                        // remaining free download count from pay_detail.
                        String payType = result.getString("pay_type");

                        boolean isDocQuotaExhausted =
                                TextUtils.equals(payType, "-4") || TextUtils.equals(payType, "-5");

                        if (isDocQuotaExhausted) {
                            listener.onPayRequired(totalRemain, wordCount, new DocQuotaPopup.PayCallback() {
                                @Override
                                public void onConfirm() {
                                    listener.onAllowed();
                                }
                            });
                        } else {
                            int surplusTimes = JsonUtils.optInt(payDetail, "free_download_times_remain");
                            listener.onFreeQuota(surplusTimes, isDocQuotaExhausted);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.showLongToast(AppInitializer.getContext(), AppInitializer.getContext().getString(R.string.download_request_failed));
                }
            }
        });
    }

    /**
     * Builds the display name, request URL and local suffix from downType, posts the starting
     * notification for types 0, 2 and 3, and enqueues the request. Every value the response needs
     * is handed to DownloadCallback because this method returns before the reply arrives.
     */
    private void startDownload(String fileId, String fileName, String fileType, FileData fileData, int downType, boolean isUncomparison, DownloadListener listener) {
        String displayName = fileName;
        String url = UrlManager.Companion.getInstance().getDocUrl(fileId);
        // Display name by type: 0, 2 and 3 use buildFileName with isUncomparison and show a toast
        // that the download began. 4 and 7 use buildFileName flagged for 7, 1 and 6 use
        // buildExportFileName flagged for 6, and type 5 or any other type keeps fileName.
        switch (downType) {
            case 0:
            case 2:
            case 3: {
                displayName = StringUtils.buildFileName(fileName, isUncomparison);
                ToastUtils.showLongToast(AppInitializer.getContext(), AppInitializer.getContext().getString(R.string.download_file_toast));
                break;
            }
            case 4:
            case 7: {
                displayName = StringUtils.buildFileName(fileName, downType != 4);
                break;
            }
            case 1:
            case 6: {
                displayName = StringUtils.buildExportFileName(fileName, downType != 1);
                break;
            }
        }

        // suffixType defaults to "pdf", which the read branch keeps for pdf files. Every branch
        // below sets fileSuffix.
        String fileSuffix = ".pptx";
        String suffixType = "pdf";
        String finalUrl;
        // Type 5 maps fileType "word" to ".docx"; any other type becomes "." plus the type, so
        // "xlsx" gives ".xlsx".
        if (downType == 5) {
            finalUrl = url + "/read?content_mode=original";
            fileSuffix = TextUtils.equals(fileType, "word") ? ".docx" : "." + fileType;
        } else if (downType == 1 || downType == 6 || downType == 7 || downType == 4) {
            finalUrl = url + "/read";
            if (KeyboardUtils2.isExcelType(fileType)) {
                suffixType = "xlsx";
                fileSuffix = ".xlsx";
            } else if (KeyboardUtils2.isPptType(fileType)) {
                suffixType = "pptx";
                fileSuffix = ".pptx";
            } else if ("pdf".equalsIgnoreCase(fileType)) {
                fileSuffix = ".pdf";
            } else if (KeyboardUtils2.isWordType(fileType)) {
                suffixType = "docx";
                fileSuffix = ".docx";
            } else if ("srt".equalsIgnoreCase(fileType) || "xml".equalsIgnoreCase(fileType)) {
                fileSuffix = ".txt";
                suffixType = "txt";
            } else {
                fileSuffix = "." + fileType;
                suffixType = fileType;
            }
            // Example: type 6 for an Excel file yields
            // "/read?content_mode=preview&user_id=<id>&type=uncomparison_xlsx" with suffix
            // ".xlsx". Type 4 for the same file yields content_mode=all and type=xlsx.
            String union_type;
            if (downType == 1) {
                union_type = "preview";
            } else if (downType == 6) {
                union_type = "preview";
                suffixType = "uncomparison_" + suffixType;
            } else if (downType == 7) {
                union_type = "all";
                suffixType = "uncomparison_" + suffixType;
            } else {
                union_type = "all";
            }
            finalUrl = finalUrl + "?content_mode=" + union_type
                    + "&user_id=" + UserManager.getInstance().resolveUserId(AppInitializer.getContext())
                    + "&type=" + suffixType;
        } else {
            // Types 0, 2 and 3, and any other type not handled above, request the file path
            // itself. "_uncomparison" is added when isUncomparison is set and the suffix goes
            // last, so a pdf gives url + "_uncomparison.pdf".
            if (isUncomparison) {
                finalUrl = url + "_uncomparison";
            } else {
                finalUrl = url;
            }
            if ("pdf".equalsIgnoreCase(fileType)) {
                fileSuffix = ".pdf";
            } else if (KeyboardUtils2.isExcelType(fileType)) {
                fileSuffix = ".xlsx";
            } else if (KeyboardUtils2.isPptType(fileType)) {
                fileSuffix = ".pptx";
            } else if (KeyboardUtils2.isWordType(fileType)) {
                fileSuffix = ".docx";
            } else {
                fileSuffix = "." + fileType;
            }
            finalUrl = finalUrl + fileSuffix;
        }

        // Handler on the main looper, so DownloadCallback can move listener calls and result
        // notifications from the OkHttp thread to the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        // Captured before the increment, so this download's progress, success and failure
        // notifications all replace the same entry.
        int notificationId = this.notificationId;
        NotificationManager notificationManager
                = (NotificationManager) AppInitializer.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // This first notification and the later progress and result ones for the same id name the
        // "download_channel" channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(AppInitializer.getContext(), "download_channel");
        // Only types 0, 2 and 3 show download notifications. This one stays ongoing at 0 of 100
        // until DownloadCallback replaces it.
        if (downType == 0
                || downType == 2
                || downType == 3) {
            builder
                    .setContentTitle(AppInitializer.getContext().getString(R.string.downloading_document_hint))
                    .setContentText(displayName)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.logo)
                    .setProgress(100, 0, false);
            notificationManager.notify(notificationId, builder.build());
            this.notificationId++;
        }

        //下载文件并通过通知栏显示下载进度
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", UserManager.getInstance().resolveUserId(AppInitializer.getContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The request body carries the resolved user id. The response is streamed by
        // DownloadCallback, which posts every listener call to the handler.
        ApiClient.getInstance().postJsonAsyncSSE(finalUrl, jsonObject).enqueue(new DownloadCallback(this,handler, listener, downType, displayName, notificationManager, notificationId, fileSuffix,
                fileData, fileId, fileName, fileType, isUncomparison));
    }

    /**
     * Replaces the ongoing notification that has the same id with a dismissible failure entry;
     * tapping it opens MainActivity. Other types have no notification, so nothing happens for
     * them.
     */
    final void showFailureNotification(int downType, String fileName, NotificationManager notificationManager, int notificationId) {
        if (downType == 0
                || downType == 2
                || downType == 3) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(AppInitializer.getContext(), "download_channel");
            builder
                    .setContentTitle(AppInitializer.getContext().getString(R.string.download_failure))
                    .setContentText(fileName)
                    .setContentIntent(PendingIntent.getActivity(AppInitializer.getContext(), 0,
                            new Intent(AppInitializer.getContext(), MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
                    .setWhen(System.currentTimeMillis())
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setSmallIcon(R.drawable.logo)
                    .setProgress(100, 100, false);
            notificationManager.notify(notificationId, builder.build());
        }
    }

    /**
     * fileType here is the suffix with its dot. If the folder is missing it is created and name
     * plus suffix is used. If a file with that name exists, a 14-digit yyyyMMddHHmmss timestamp is
     * inserted, so "report" and ".pdf" become "report" + timestamp + ".pdf".
     */
    public String resolveFileName(String name, String fileType) {
        File file = new File(documentsPath);
        String fileName;
        if (!file.exists()) {
            file.mkdirs();//不存在就创建该文件夹
            fileName = name + fileType;
        } else {
            file = new File(documentsPath + "/" + name + fileType);
            if (file.exists()) {
                fileName = name + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                fileName = fileName + fileType;
            } else {
                fileName = name + fileType;
            }
        }
        return fileName;
    }
}
