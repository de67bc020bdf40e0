/*
 * Shows a full-screen, non-focusable popup with a progress bar and streams one HTTP download into
 * the shared Downloads storage while updating that bar. The constructor inflates the layout, binds
 * the progress views, shows the popup and then starts the request, so the views exist before the
 * first progress update. OkHttp delivers the response on its own thread, where the body is copied
 * to disk in 8 KB chunks. Every progress update, result and dismissal is posted back to the UI
 * thread through the activity. Each outcome (network failure, bad status, empty body, save error
 * or success) reports one result to the optional listener and then closes the popup.
 */
package popup;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvabex.activity.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ComicDownloadPopup {
    private final Activity activity;
    private final String url;
    private final DownloadListener callback;
    /**
     * Guards startDownload so the request is enqueued at most once per instance.
     */
    private boolean started;
    private final View contentView;
    private ProgressBar progressBar;
    private TextView progressText;
    private PopupWindow popupWindow;
    private final OkHttpClient httpClient;
    /**
     * Joined with fileType as "name.type" to build the output file name; both are read back
     * through the getters on the network thread.
     */
    private String fileName;
    private String fileType;

    public String getFileName() {
        return this.fileName;
    }

    public String getFileType() {
        return this.fileType;
    }

    /**
     * The listener is not null-checked and may be null; every result delivery tests it first. The
     * call order below matters: bindViews must run before startDownload, because startDownload
     * calls updateProgress(0), which throws if the progress views are still null.
     */
    public ComicDownloadPopup(Activity activity, String urlString, String name, String typeStr, DownloadListener callback) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(urlString, "urlString");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(typeStr, "typeStr");
        this.fileName = name;
        this.fileType = typeStr;
        this.callback = callback;
        this.activity = activity;
        this.url = urlString;
        this.httpClient = new OkHttpClient();
        this.popupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        View view = LayoutInflater.from(this.activity).inflate(R.layout.comic_download_popwindow, null);
        Intrinsics.checkNotNullExpressionValue(view, "inflate(...)");
        this.contentView = view;
        this.bindViews();
        this.showPopup();
        this.startDownload();
    }

    private final void bindViews() {
        View progressView = this.contentView.findViewById(R.id.progress_bar);
        progressBar = (ProgressBar) progressView;
        progressText = this.contentView.findViewById(R.id.tv_progress_text);
    }

    private final void showPopup() {
        try {
            this.popupWindow.setOutsideTouchable(false);
            this.popupWindow.setFocusable(false);
            this.popupWindow.setAnimationStyle(R.style.popup_anim);
            this.popupWindow.setBackgroundDrawable(new BitmapDrawable());
            this.popupWindow.setContentView(this.contentView);
            // The popup is centered over the activity's decor view. Any exception from showing is
            // printed and swallowed, so the download still starts.
            this.popupWindow.showAtLocation(this.activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void startDownload() {
        if (!started) {
            started = true;
            // Sets the bar and label to 0 before the request is enqueued.
            this.updateProgress(0);
            Request request = (new Request.Builder()).url(this.url).build();
            // enqueue runs the call asynchronously, so both callbacks below run off the UI thread.
            // That is why every view or listener access is wrapped in runOnUiThread.
            this.httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Intrinsics.checkNotNullParameter(call, "call");
                    Intrinsics.checkNotNullParameter(e, "e");
                    activity.runOnUiThread(() -> {
                        DownloadResult result = new DownloadResult(DownloadStatus.FAILED, null, "网络请求失败: " + e.getMessage());
                        if (callback != null) {
                            callback.onResult(result);
                        }

                        // On a network failure the popup closes 300 ms after the result is
                        // reported, unlike the other failure paths, which dismiss at once.
                        contentView.postDelayed(() -> {
                            dismiss();
                        }, 300L);
                    });
                }

                @Override
                public void onResponse(Call call, Response response) {
                    Intrinsics.checkNotNullParameter(call, "call");
                    Intrinsics.checkNotNullParameter(response, "response");
                    // A non-2xx status is reported as a failure carrying the code, and the body is
                    // not read.
                    if (!response.isSuccessful()) {
                        activity.runOnUiThread(() -> {
                            DownloadResult result = new DownloadResult(DownloadStatus.FAILED, null, "服务器响应错误: " + response.code());
                            if (callback != null) {
                                callback.onResult(result);
                            }

                            dismiss();
                        });
                    } else {
                        ResponseBody responseBody = response.body();
                        if (responseBody == null) {
                            activity.runOnUiThread(() -> {
                                DownloadResult result = new DownloadResult(DownloadStatus.FAILED, null, "响应体为空");
                                if (callback != null) {
                                    callback.onResult(result);
                                }

                                dismiss();
                            });
                        } else {
                            // contentLength is -1 when the server sends no length, and the
                            // progress formula below treats that as unknown.
                            long totalBytes = responseBody.contentLength();
                            InputStream inputStream = responseBody.byteStream();
                            // Files go to a ComicDownload folder under the shared Downloads
                            // directory. mkdirs creates missing parents, and its result is not
                            // checked, so a failure only surfaces when the FileOutputStream opens.
                            File downloadDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ComicDownload");
                            if (!downloadDir.exists()) {
                                downloadDir.mkdirs();
                            }

                           String fileName = getFileName() + "." + getFileType();
                            // FileOutputStream in its default mode truncates an existing file of
                            // the same name, so a repeat download overwrites it.
                            File outputFile = new File(downloadDir, fileName);

                            // If opening, reading or writing throws, the try-with-resources closes
                            // both streams and the error reaches the catch below.
                            try (InputStream input = inputStream;
                                 FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                                byte[] buffer = new byte[8192];
                                long downloadedBytes = 0L;
                                while (true) {
                                    int bytesRead;
                                    // read returns -1 at end of stream; the streams are closed
                                    // here, and by the try block when an exception is thrown.
                                    if ((bytesRead = inputStream.read(buffer)) == -1) {
                                        outputStream.close();
                                        inputStream.close();
                                        activity.runOnUiThread(() -> {
                                            DownloadResult result = new DownloadResult(DownloadStatus.SUCCESS, outputFile.getAbsolutePath(), null);
                                            if (callback != null) {
                                                callback.onResult(result);
                                            }
                                            dismiss();
                                        });
                                        break;
                                    }

                                    // Only the first bytesRead bytes of the buffer are written,
                                    // since a read may fill it partially.
                                    outputStream.write(buffer, 0, bytesRead);
                                    downloadedBytes += (long)bytesRead;
                                    // The product is computed in long before dividing, so large
                                    // files do not overflow. For example, 3,000,000 of 12,000,000
                                    // bytes gives 300,000,000 / 12,000,000 = 25. With an unknown
                                    // length the bar stays at 0 until success.
                                    int progress = totalBytes > 0L ? (int)(100L * downloadedBytes / totalBytes) : 0;
                                    // One UI post is queued per chunk; progress is an effectively
                                    // final local, so the lambda can capture it.
                                    activity.runOnUiThread(() -> {
                                        updateProgress(progress);
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                activity.runOnUiThread(() -> {
                                    DownloadResult result = new DownloadResult(DownloadStatus.FAILED, null, "文件保存失败: " + e.getMessage());
                                    if (callback != null) {
                                        callback.onResult(result);
                                    }

                                    dismiss();
                                });
                            }

                        }
                    }
                }
            });
        }
    }

    /**
     * Must run on the UI thread. Both views are set by bindViews; if either were null, the
     * intrinsic call throws, so the null assignments after those calls are never reached.
     */
    private final void updateProgress(int progress) {
        ProgressBar bar = this.progressBar;
        if (bar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progressBar");
            bar = null;
        }

        bar.setProgress(progress);
        TextView textView = this.progressText;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progressText");
            textView = null;
        }

        // The string resource is a format template with one placeholder. The percentage is passed
        // as text (42 becomes "42"), and the formatted result is parsed as HTML, so markup in the
        // template is rendered.
        String template = this.activity.getString(R.string.comic_download_progress);
        Intrinsics.checkNotNullExpressionValue(template, "getString(...)");
        String progressValue = "" + progress;
        Object[] formatArgs = new Object[]{progressValue};
        String text = String.format(template, Arrays.copyOf(formatArgs, formatArgs.length));
        Intrinsics.checkNotNullExpressionValue(text, "format(...)");
        textView.setText(Html.fromHtml(text));
    }

    /**
     * Checks isShowing first, so a popup that never appeared or is already closed is left alone.
     */
    public final void dismiss() {
        if (this.popupWindow.isShowing()) {
            this.popupWindow.dismiss();
        }

    }
}
