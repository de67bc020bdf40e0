/*
 * Receives the OkHttp response for one download started by DocumentDownloader.startDownload,
 * streams the body into the Documents folder and records the saved path on a FileData record. It
 * runs on OkHttp's thread, so each listener call and result notification is wrapped in a Runnable
 * and posted to the main-thread handler. Progress notifications for types 0, 2 and 3 are posted
 * directly from the read loop. Each download ends with one of FailureRunnable, JsonErrorRunnable,
 * ExceptionRunnable or SuccessRunnable.
 */
package app.network;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.evvabex.activity.R;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.model.FileData;

import app.core.AppInitializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Response;

class DownloadCallback implements Callback{
    final DocumentDownloader documentDownloader;

    final Handler handler;
    final DocumentDownloader.DownloadListener listener;
    /**
     * downType from startDownload. Types 0, 2 and 3 show notifications, and the type also picks
     * which FileData field stores the path.
     */
    final int type;
    /**
     * Display name, used as the notification text and as the base name passed to resolveFileName.
     */
    final String fileName;
    final NotificationManager notificationManager;
    /**
     * Same id as the starting notification, so each update replaces that entry.
     */
    final int notificationId;
    /**
     * Local suffix with its dot, such as ".docx", appended after the resolved name.
     */
    final String extension;
    /**
     * Existing record to update, or null to create a new one.
     */
    final FileData data;
    final String fileId;
    /**
     * Original file name, stored on a newly created record.
     */
    final String name;
    final String fileType;
    final boolean uncomparison;

    DownloadCallback(DocumentDownloader documentDownloader, Handler handler, DocumentDownloader.DownloadListener listener, int type, String fileName, NotificationManager notificationManager, int notificationId, String extension, FileData data, String fileId, String name, String fileType, boolean  uncomparison) {
        this.documentDownloader = documentDownloader;
        this.handler = handler;
        this.listener = listener;
        this.type = type;
        this.fileName = fileName;
        this.notificationManager = notificationManager;
        this.notificationId = notificationId;
        this.extension = extension;
        this.data = data;
        this.fileId = fileId;
        this.name = name;
        this.fileType = fileType;
        this.uncomparison = uncomparison;
    }

    /**
     * Connection-level failure, reported on the main thread like any other failure.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        e.printStackTrace();
        handler.post(new FailureRunnable(DownloadCallback.this));
    }

    @Override
    public void onResponse(Call call, Response response) {
        InputStream is = null;
        byte[] buf = new byte[2048];
        int len = 0;
        FileOutputStream fos = null;
        try {
            // A non-2xx status closes the response and fails without writing a file.
            if (!response.isSuccessful()) {
                response.close();
                handler.post(new FailureRunnable(DownloadCallback.this));

                return;
            }
            // A JSON body means the server sent a message instead of a document. The body is read
            // and discarded before the failure is reported.
            MediaType contentType = response.body().contentType();
            if (contentType != null && "application".equalsIgnoreCase(contentType.type())
                    && "json".equalsIgnoreCase(contentType.subtype())) {
                response.body().string();
                handler.post(new JsonErrorRunnable(DownloadCallback.this));

                return;
            }


            // The name is resolved only after the checks above, so a file is created only for a
            // real document response.
            String fileSuffix = documentDownloader.resolveFileName(fileName, extension);
            is = response.body().byteStream();
            // contentLength is -1 when the server sends no length, and progress then stays 0.
            long total = response.body().contentLength();
            File file = new File(documentDownloader.documentsPath, fileSuffix);
            fos = new FileOutputStream(file);
            long sum = 0;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                sum += len;
                int progress = 0;
                if (total > 0) {
                    // Example: 1,024 of 4,096 bytes gives 0.25 × 100 = 25. Float math avoids
                    // integer division, which would give 0 until the end.
                    progress = (int) ((sum * 1.0f / total) * 100);
                }
                // Rebuilt for every 2,048-byte chunk with the same id, so the ongoing
                // notification's bar advances in place.
                if (type == 0 || type == 2 || type == 3) {
                    //设置进度
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(AppInitializer.getContext(), "download_channel");
                    builder
                            .setContentTitle(AppInitializer.getContext().getString(R.string.downloading_document_hint))
                            .setContentText(fileName)
                            .setContentIntent(PendingIntent.getActivity(AppInitializer.getContext(), 0,
                                    new Intent(AppInitializer.getContext(), MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
                            .setWhen(System.currentTimeMillis())
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setOngoing(true)
                            .setSmallIcon(R.drawable.logo)
                            .setProgress(100, progress, false);
                    notificationManager.notify(notificationId, builder.build());
                }


                int finalProgress = progress;
                // Posted once per chunk, so the listener may receive the same percentage many
                // times.
                handler.post(new ProgressRunnable(DownloadCallback.this, finalProgress));
            }

            fos.flush();
            // 下载完成
            // 保存文件信息；保存失败不影响下载结果
            try {
                // Errors while recording are swallowed below, so a saved file still reports
                // success. A new record gets the id, original name and type. For new and existing
                // records alike, type 1 stores the preview path, 6 the translation preview path, 5
                // the file path, and other types a download path field chosen by uncomparison.
                if (data == null) {
                    FileData fileData = new FileData();
                    fileData.setFileId(fileId);
                    fileData.setName(name);
                    fileData.setFileType(fileType);
                    if (type == 1) {
                        fileData.setDownloadPreviewPath(documentDownloader.documentsPath + "/" + fileSuffix);
                    } else if (type == 6) {
                        fileData.setDownloadTranslationPreviewPath(documentDownloader.documentsPath + "/" + fileSuffix);
                    } else if (type == 5) {
                        fileData.setFilePath(documentDownloader.documentsPath + "/" + fileSuffix);
                    } else {
                        if(uncomparison){
                            if (!TextUtils.equals(fileData.getFileType(), fileType)) {
                                fileData.setDownloadTranslationPath2(documentDownloader.documentsPath + "/" + fileSuffix);
                            } else {
                                fileData.setDownloadTranslationPath(documentDownloader.documentsPath + "/" + fileSuffix);
                            }
                        }else{
                            if (!TextUtils.equals(fileData.getFileType(), fileType)) {
                                fileData.setDownloadPath2(documentDownloader.documentsPath + "/" + fileSuffix);
                            } else {
                                fileData.setDownloadPath(documentDownloader.documentsPath + "/" + fileSuffix);
                            }
                        }
                    }
                    fileData.save();
                } else {
                    if (type == 1) {
                        data.setDownloadPreviewPath(documentDownloader.documentsPath + "/" + fileSuffix);
                    } else if (type == 6) {
                        data.setDownloadTranslationPreviewPath(documentDownloader.documentsPath + "/" + fileSuffix);
                    } else if (type == 5) {
                        data.setFilePath(documentDownloader.documentsPath + "/" + fileSuffix);
                    } else {
                        if(uncomparison){
                            // For an existing record, the second path field of each pair is chosen
                            // when the requested type is pdf.
                            if ("pdf".equalsIgnoreCase(fileType)) {
                                this.data.setDownloadTranslationPath2(documentDownloader.documentsPath + "/" + fileSuffix);
                            } else {
                                this.data.setDownloadTranslationPath(documentDownloader.documentsPath + "/" + fileSuffix);
                            }
                        }else {
                            if ("pdf".equalsIgnoreCase(fileType)) {
                                this.data.setDownloadPath2(documentDownloader.documentsPath + "/" + fileSuffix);
                            } else {
                                this.data.setDownloadPath(documentDownloader.documentsPath + "/" + fileSuffix);
                            }
                        }
                    }
                    data.save();
                }
            } catch (Exception ignored) {
            }
            // Passes only the resolved file name; SuccessRunnable adds documentsPath in front.
            handler.post(new SuccessRunnable(DownloadCallback.this, fileSuffix));
        } catch (final Exception e) {
            e.printStackTrace();
            handler.post(new ExceptionRunnable(DownloadCallback.this));
        } finally {
            // Both streams are closed whatever the outcome, and close errors are ignored.
            try {
                if (is != null) is.close();
            } catch (IOException e) {
            }
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {

            }
        }
    }

}
