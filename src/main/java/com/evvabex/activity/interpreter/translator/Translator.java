/*
 * Builds and sends the HTTP requests for text translation, furigana markup and document
 * translation, handing each result to a callback supplied by the caller. The text overloads fill
 * in missing settings from AppSession and pass them on to one of two full translate methods, which
 * build the JSON body, enqueue the call with a 40-second timeout and pass the caller's Callback
 * through. A document taken from a URL goes through downloadOriginalFile, which reports download
 * progress from 0 to 50 and then calls translateDoc. translateDoc uploads the bytes and reports
 * progress from the given base up to 100. Both store their Call and status on the Doc, and the
 * download stages notify the SolmeTia listener on the main thread. Status queries and deletions
 * are plain GET calls built from the document id.
 */
package com.evvabex.activity.interpreter.translator;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.interpreter.session.Doc;
import com.evvabex.activity.interpreter.session.SolmeTiaStatus;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.utils.Logger;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.AppSession;
import com.evvabex.activity.utils.UserManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.ApiClient;

public class Translator {

    /**
     * Created lazily by getInstance on first use; the private constructor means no other instance
     * is made outside this class.
     */
    private static Translator instance;

    public static Translator getInstance() {
        if (instance == null) {
            instance = new Translator();
        }
        return instance;
    }

    private Translator() {
    }

    /**
     * Posts the text to the furigana endpoint and returns the text with annotated spans rewritten
     * in place, or an error through the callback's onFailure.
     */
    public void makeFurigana(String text, MakeFuriganaCallback callback) {

        JSONObject data = new JSONObject();
        final String furiganaUrl = new UrlManager().getBaseUrl() + "/v1/make_furigana";

        try {
            data.put("text", text);
            ApiClient.getInstance().postJsonAsync(furiganaUrl, data).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onFailure(call, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String resp = response.body().string();
                    try {
                        JSONObject respJson = new JSONObject(resp);
                        // getString coerces a numeric rc, so a reply with rc 0 as a number or as a
                        // string both count as success.
                        if (TextUtils.equals(respJson.getString("rc"), "0")) {
                            JSONArray target = respJson.getJSONArray("target");
                            StringBuilder targetText = new StringBuilder(text);
                            // Replacing from the last range backwards keeps earlier offsets valid:
                            // with ranges [0,2) and [3,5), rewriting [3,5) first leaves positions
                            // 0 to 2 unchanged.
                            for (int i = target.length() - 1; i >= 0; i--) {
                                String jtWord;
                                try {
                                    JSONObject furiM = target.getJSONObject(i);
                                    // Each span becomes "{original;reading}", e.g. original "ab"
                                    // with text "xy" gives "{ab;xy}", replacing range_start up to
                                    // range_end.
                                    jtWord = "{" + furiM.getString("original") + ";" + furiM.getString("text") + "}";
                                    // An entry with missing keys or an out-of-range span is
                                    // skipped, and the other annotations are still applied.
                                    targetText.replace(furiM.getInt("range_start"), furiM.getInt("range_end"), jtWord);
                                } catch (Exception ignored) {
                                }
                            }
                            callback.onResponse(call, targetText.toString());
                        } else {
                            // A non-zero rc hands the raw reply body to the caller as the
                            // exception message.
                            callback.onFailure(call, new Exception(resp));
                        }
                    } catch (Exception e) {
                        callback.onFailure(call, e);
                    }
                }
            });
        } catch (Exception e) {
            // If building the request fails, the error is only logged and the callback is never
            // called.
            Logger.e(e.getMessage());
        }

    }

    /**
     * Uses the session's dictionaries, or empty names when none is set, and forwards the style
     * flag to the boolean variant, which adds LLM styling only when a text style is also selected.
     */
    public void translate(String text, JSONObject tType, boolean useStyle, Callback callback) {

        AppSession translationSettings = AppSession.Companion.getInstance();

        translate(text, tType, useStyle, translationSettings.getTextCustomDict() != null ? translationSettings.getTextCustomDict().getNameRequest() : "", translationSettings.getTextCommonDict() != null ? translationSettings.getTextCommonDict().getNameRequest() : "", false, callback);

    }

    /**
     * Takes model, dictionaries and style from the session; dictionaries default to null here, and
     * the full method leaves out null or empty names.
     */
    public void translate(String text, JSONObject tType, Callback callback) {
        AppSession translationSettings = AppSession.Companion.getInstance();

        translate(text,
                tType,
                translationSettings.getTextAiModel() != null ? translationSettings.getTextAiModel().getValue() : "",
                translationSettings.getTextCustomDict() != null ? translationSettings.getTextCustomDict().getNameRequest() : null,
                translationSettings.getTextCommonDict() != null ? translationSettings.getTextCommonDict().getNameRequest() : null,
                translationSettings.getTextStyle() != null ? translationSettings.getTextStyle().getSystem_prompt() : null,
                callback);
    }

    /**
     * The caller supplies the model and the style prompt; only the dictionaries come from the
     * session.
     */
    public void translate(String text, JSONObject tType, String model, String style, Callback callback) {

        AppSession translationSettings = AppSession.Companion.getInstance();

        translate(
                text,
                tType,
                model,
                translationSettings.getTextCustomDict() != null ? translationSettings.getTextCustomDict().getNameRequest() : "",
                translationSettings.getTextCommonDict() != null ? translationSettings.getTextCommonDict().getNameRequest() : "",
                style,
                callback);

    }

    /**
     * The caller fixes the model; the style is the session's system prompt, or null so that no
     * style field is sent.
     */
    public void translate(String text, JSONObject tType, String model, Callback callback) {

        AppSession translationSettings = AppSession.Companion.getInstance();

        translate(
                text,
                tType,
                model,
                translationSettings.getTextCustomDict() != null ? translationSettings.getTextCustomDict().getNameRequest() : "",
                translationSettings.getTextCommonDict() != null ? translationSettings.getTextCommonDict().getNameRequest() : "",
                translationSettings.getTextStyle() != null ? translationSettings.getTextStyle().getSystem_prompt() : null,
                callback);

    }

    /**
     * @param text 源文本
     * @param tType 语言对
     * @param style 是否使用当前语境
     * @param customDict 自定义词典
     * @param callback 回调
     */
    public void translate(String text, JSONObject tType, boolean style, String customDict, String commonDict, boolean unused, Callback callback) {
        // Boolean-style variant: this body always sends both dictionary arrays, and it sends the
        // style id instead of a prompt.
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        JSONObject jsonBody = new JSONObject();
        String requestUrl = UrlManager.Companion.getInstance().getTranslateUrl();
        try {
            try {
                // Multi-line text is sent as an array of lines, e.g. "a\nb" becomes ["a","b"];
                // TextTranslateCallback joins an array target back with "\n".
                if (text.contains("\n")) {
                    jsonBody.put("source", new JSONArray(text.split("\n")));
                } else {
                    jsonBody.put("source", text);
                }
            } catch (Exception e) {
                // If building the array fails, the text is sent unsplit.
                jsonBody.put("source", text);
            }
            jsonBody.put("lang", tType);
            jsonBody.put("replaced", "true");
            jsonBody.put("cached", "true");
            jsonBody.put("os_type", "android");
            String deviceId = SdkUtil.getDeviceId(EvvaBex.getInstance().getContext());
            jsonBody.put("device_id", deviceId);
            // The request id is the device id plus "_" plus the current epoch milliseconds.
            jsonBody.put("request_id", deviceId + "_" + System.currentTimeMillis());
            jsonBody.put("media", AppConstant.MEDIA_TEXT);
            jsonBody.put("dict", true);
            jsonBody.put("user_id", UserManager.getInstance().getUserId());
            // LLM styling is requested only when the flag is set and a text style is selected; the
            // style is sent by its id.
            if (style && AppSession.Companion.getInstance().getTextStyle() != null) {
                jsonBody.put("use_llm", true);
                jsonBody.put("style", AppSession.Companion.getInstance().getTextStyle().get_id());
            }
            JSONObject dicts = new JSONObject();
            // Each dictionary name is always wrapped in a one-element array, even when the
            // overload above supplied an empty name.
            dicts.put("common_dict", new JSONArray().put(commonDict));
            dicts.put("custom_dict", new JSONArray().put(customDict));
            jsonBody.put("dict_name", dicts);
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }
        RequestBody requestBody = RequestBody.create(mediaType, jsonBody.toString());
        Request.Builder requestBuilder = ApiClient.getInstance().newRequestBuilder().addHeader("Connection", "keep-alive");
        // Sends the request with a 40,000 ms timeout and a keep-alive header, and hands the
        // caller's callback straight to OkHttp.
        ApiClient.getInstance().postBuilderWithTimeout(requestBuilder, requestUrl, requestBody, 40000L).enqueue(callback);
    }

    /**
     * Full variant used by the model-based overloads: the model is always put, and the style is
     * sent as prompt text rather than an id.
     */
    public void translate(String text, JSONObject tType, String model, String customDict, String commonDict, String style, Callback callback) {
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        JSONObject jsonBody = new JSONObject();
        String requestUrl = UrlManager.Companion.getInstance().getTranslateUrl();
        try {
            try {
                if (text.contains("\n")) {
                    jsonBody.put("source", new JSONArray(text.split("\n")));
                } else {
                    jsonBody.put("source", text);
                }
            } catch (Exception e) {
                jsonBody.put("source", text);
            }
            jsonBody.put("lang", tType);
            jsonBody.put("replaced", "true");
            jsonBody.put("cached", "true");
            jsonBody.put("os_type", "android");
            String deviceId = SdkUtil.getDeviceId(EvvaBex.getInstance().getContext());
            jsonBody.put("device_id", deviceId);
            jsonBody.put("request_id", deviceId + "_" + System.currentTimeMillis());
            jsonBody.put("media", AppConstant.MEDIA_TEXT);
            jsonBody.put("dict", true);
            jsonBody.put("user_id", UserManager.getInstance().getUserId());
            jsonBody.put("model", model);
            // With no style the field is left out, so the server gets no style override.
            if (style != null) {
                jsonBody.put("style", style);
            }
            JSONObject dicts = new JSONObject();
            // Only non-empty names are added, so dict_name can be sent as an empty object when no
            // dictionary is chosen.
            if (commonDict != null && !commonDict.isEmpty()) {
                dicts.put("common_dict", new JSONArray().put(commonDict));
            }
            if (customDict != null && !customDict.isEmpty()) {
                dicts.put("custom_dict", new JSONArray().put(customDict));
            }
            jsonBody.put("dict_name", dicts);
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }
        RequestBody requestBody = RequestBody.create(mediaType, jsonBody.toString());
        Request.Builder requestBuilder = ApiClient.getInstance().newRequestBuilder().addHeader("Connection", "keep-alive");
        // Same transport as the boolean variant: keep-alive header, 40,000 ms timeout, caller's
        // callback.
        ApiClient.getInstance().postBuilderWithTimeout(requestBuilder, requestUrl, requestBody, 40000L).enqueue(callback);
    }

    /**
     * 上传原始文件，建立异步文档翻译任务
     */
    public void translateDoc(Context context, Doc doc, byte[] byteArray, String uid, String transType, String customDict, String commonDict, String trans_mode, final Callback callback, int startProgressBase, double uploadProgressRatio) {
        // The form fields describe the task; the file bytes are added below as a separate part.
        MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
        requestBody.addFormDataPart("user_id", uid)
                .addFormDataPart("trans_type", transType)
                .addFormDataPart("custom_dict", customDict)
                .addFormDataPart("common_dict", commonDict)
                .addFormDataPart("os_type", "android")
                .addFormDataPart("version", KeyboardUtils2.getAppVersion());

        // The mode field is sent only when a translation mode was given.
        if (!TextUtils.isEmpty(trans_mode)) {
            requestBody.addFormDataPart("mode", trans_mode);
        }

        try {
            // The MIME type is looked up from the file extension; an unknown extension leaves the
            // media type null, so the file part is sent without a content type.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(doc.getFileType());
            MediaType mediaType = null;
            if (!TextUtils.isEmpty(mimeType)) {
                mediaType = MediaType.parse(mimeType.toLowerCase());
            }
            // The uploaded file name is rebuilt as name + "." + extension from the Doc.
            requestBody.addFormDataPart("file", doc.getFileName() + "." + doc.getFileType(), RequestBody.create(mediaType, byteArray));

            MultipartBody body = requestBody.build();

            // Wraps the multipart body so that each write reports the bytes sent so far against
            // the total.
            UploadRequestBody uploadRequestBody = new UploadRequestBody(body, new UploadRequestBody.Listener() {
                @Override
                public void onRequestProgress(long bytesWritten, long contentLength) {
                    // A zero content length would make the ratio a division by zero, so no
                    // progress is reported.
                    if (contentLength == 0) return;
                    // The ratio is rounded to 2 places with HALF_UP, then mapped
                    // onto the range from startProgressBase to 100. For example, a base of 50 and
                    // a ratio of 0.5 gives 75. The uploadProgressRatio parameter is not used.
                    BigDecimal bigDecimal = new BigDecimal((bytesWritten * 1.0f) / contentLength);
                    float progress = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
                    int uploadProgress = (int) (startProgressBase + progress * (100 - startProgressBase));
                    // Each tick replaces the Doc's status with a new object that carries only the
                    // upload progress, leaving translation progress at 0.
                    SolmeTiaStatus status = new SolmeTiaStatus();
                    status.setStatus(AppConstant.FILE_NO_TRANSLATE);
                    status.setPreviewStatus(AppConstant.FILE_NO_TRANSLATE);
                    status.setProgress(0);
                    status.setPreviewStatus(0);
                    status.setUploadProgress(uploadProgress);
                    doc.setSolmeTiaStatus(status);
                    if (EvvaBex.getInstance() != null) {
                        if (EvvaBex.getInstance().getSolmeTiaListener() != null) {
                            EvvaBex.getInstance().getSolmeTiaListener().onSolmeTiaResult(doc);
                        }
                    }
                }
            });
            // Uploads with a 600,000 ms (ten minute) timeout; the Call is stored on the Doc before
            // it is enqueued, so the Doc holds it while the upload runs.
            Call call = ApiClient.getInstance().postBodyWithTimeout(UrlManager.Companion.getInstance().getBaseUrl() + "/v1/doc/translate", uploadRequestBody, 600000L);
            doc.setUploadCall(call);
            call.enqueue(callback);
        } catch (Throwable throwable) {
            // Any failure while building or starting the upload ends up in the callback's
            // onFailure on the main thread, with a null Call.
            throwable.printStackTrace();
            // Like an enqueued call's failure, this reaches the callback after the caller has
            // listed the document.
            new Handler(Looper.getMainLooper()).post(() -> callback.onFailure(null, new IOException(throwable)));
        }
    }

    /**
     * Downloads the document from its URL into memory, reports progress and status on the main
     * thread, and then starts translateDoc with the bytes.
     */
    public void downloadOriginalFile(Context context, Doc doc, String uid, String transType, String customDict, String commonDict, String trans_mode, Callback uploadCallback) {
        final String url = doc.getFileUrl();
        Handler handler = new Handler(Looper.getMainLooper());

        Call call = ApiClient
                .getInstance()
                .newGetCall(url);

        // The download Call is kept on the Doc until the download completes, when it is cleared.
        doc.setDownloadCall(call);

        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Requires the Doc to already have a status object; this path only changes
                        // its status code.
                        doc.getSolmeTiaStatus().setStatus(AppConstant.FILE_URL_DOWNLOAD_FAILED);
                        if (EvvaBex.getInstance() != null) {
                            if (EvvaBex.getInstance().getSolmeTiaListener() != null) {
                                EvvaBex.getInstance().getSolmeTiaListener().onSolmeTiaResult(doc);
                            }
                        }
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[1024];
                int len = 0;
                try {
                    // A non-2xx reply is closed and turned into an IOException, so it takes the
                    // same failure path as a read error.
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException("HTTP " + response.code());
                    }
                    is = response.body().byteStream();

                    final double fileSize = response.body().contentLength() * 1.0;

                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        baos.write(buf, 0, len);
                        sum += len;
                        // 下载进度占总进度的前一半
                        final int progress = (int) (sum * 50.0 / fileSize);
                        // Each chunk posts its own update, so the main thread receives one status
                        // callback per buffer read of at most 1024 bytes.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                doc.getSolmeTiaStatus().setStatus(AppConstant.FILE_NO_TRANSLATE);
                                doc.getSolmeTiaStatus().setUploadProgress(progress);
                                if (EvvaBex.getInstance() != null) {
                                    if (EvvaBex.getInstance().getSolmeTiaListener() != null) {
                                        EvvaBex.getInstance().getSolmeTiaListener().onSolmeTiaResult(doc);
                                    }
                                }
                            }
                        });
                    }
                    final byte[] byteArray = baos.toByteArray();
                    baos.close();
                    // Completion is handled on the main thread, after every progress update posted
                    // earlier in the loop.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A URL that Uri.parse cannot handle is ignored, and the Doc keeps
                                // its previous URI.
                                doc.setUri(Uri.parse(url));
                            } catch (Exception ignored) {
                            }
                            doc.getSolmeTiaStatus().setStatus(AppConstant.FILE_URL_DOWNLOAD_COMPLETE);
                            if (EvvaBex.getInstance() != null) {
                                if (EvvaBex.getInstance().getSolmeTiaListener() != null) {
                                    EvvaBex.getInstance().getSolmeTiaListener().onSolmeTiaResult(doc);
                                }
                            }
                            doc.setDownloadCall(null);
                            // Upload starts at base 50, so the upload's progress carries on from
                            // where the download left off and ends at 100.
                            translateDoc(context, doc, byteArray, uid, transType, customDict, commonDict, trans_mode, uploadCallback, 50, 0.4);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Any read or HTTP error marks the Doc as failed to download and
                            // notifies the listener; the upload is not started.
                            doc.getSolmeTiaStatus().setStatus(AppConstant.FILE_URL_DOWNLOAD_FAILED);
                            if (EvvaBex.getInstance() != null) {
                                if (EvvaBex.getInstance().getSolmeTiaListener() != null) {
                                    EvvaBex.getInstance().getSolmeTiaListener().onSolmeTiaResult(doc);
                                }
                            }
                        }
                    });
                } finally {
                    // The stream is closed on every path; an error while closing is ignored.
                    try {
                        if (null != is) {
                            is.close();
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
        });

    }

    /**
     * 查询文档翻译状态
     */
    public void queryDocTranslateStatus(String doc_id, Callback callback) {
        // Status is polled with a GET on the document URL plus "/status"; the caller's callback
        // parses the reply.
        String url = UrlManager.Companion.getInstance().getDocUrl(doc_id) + "/status";
        Request request = new Request.Builder().get().url(url).build();
        ApiClient.getInstance().getClient().newCall(request).enqueue(callback);
    }

    /**
     * 删除文档翻译任务
     */
    public void deleteDocTranslation(String doc_id, Callback callback) {
        // Deletion is also a GET, on the document URL plus "/delete", sent with the shared client.
        String url = UrlManager.Companion.getInstance().getDocUrl(doc_id) + "/delete";
        Request request = new Request.Builder().get().url(url).build();
        ApiClient.getInstance().getClient().newCall(request).enqueue(callback);
    }

}
