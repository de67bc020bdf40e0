/*
 * Runs the document-chat and web-page-chat features against the server: it starts or checks
 * document processing, polls processing status until the document is ready, loads paged chat
 * history, and streams chat answers back to a listener. Two static fields are shared by
 * everything: the most recent chat Call and an enabled flag that gates polling. The single
 * Companion instance does the work, reaching that state through the outer static accessors, while
 * the outer static methods simply forward to it. In the start path, the start response leads to
 * pollStatus, which repeats a status GET every 500 ms on the main looper while enabled and the
 * status is 0 or 1; status 2 hands off to fetchStatusOnce. Each send stores its new Call before
 * enqueueing it, so cancelCall can stop the stream, and the stream callbacks parse server-sent
 * event lines and post listener calls to the main thread.
 */
package app.network;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.core.AppInitializer;

import com.evvabex.activity.R;
import com.evvabex.activity.model.AiChat;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.Logger;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import okio.BufferedSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DocChatManager {
    /**
     * Holds only the latest chat request; each sendDocMessage or sendWebMessage overwrites it, so
     * cancelCall can only stop the most recent stream.
     */
    private static Call call;
    /**
     * Gates the status-polling loop: only startDocument sets it true here, and setting it false
     * stops pollStatus at its next tick and stops the pollLater calls that check it.
     */
    private static boolean enabled = false;
    /**
     * Single shared instance; its constructor is private, so every caller goes through this field
     * or the outer static forwarders.
     */
    public static final Companion Companion = new Companion();

    public static Call getCall() {
        return call;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setCall(Call call) {
        DocChatManager.call = call;
    }

    public static void setEnabled(boolean enabled) {
        DocChatManager.enabled = enabled;
    }

    /** Kotlin callers reach the companion's members through these. */
    public static void cancelCall() {
        Companion.cancelCall();
    }

    public static void loadConversationHistory(String pageId, int currentPage, ChatHistoryListener onResultListener) {
        Companion.loadConversationHistory(pageId, currentPage, onResultListener);
    }

    public static void sendWebMessage(String domain, String pageId, String message, String quoteContent, boolean showAnswer, ChatMessageListener listener) throws JSONException {
        Companion.sendWebMessage(domain, pageId, message, quoteContent, showAnswer, listener);
    }

    /**
     * Receives document-processing results. onProgress may fire many times during polling, while
     * onError(true) comes from a failed start or a status of -1 and onError(false) from a failed
     * check request.
     */
    public interface DocResultListener {
        void onInfo(JSONObject jsonObject);

        void onProgress(int status, int progress);

        void onQuestions(JSONArray jsonArray);

        void onSuccess();

        void onError(boolean interrupt);

        void onNotFound();
    }

    /**
     * Receives a streamed chat answer. onChunk is given the whole answer accumulated so far, not
     * just the newest piece. onError(true) means a request failure, a non-200 reply or an
     * unrecognised error event, and onError(false) means an exception while reading the stream.
     */
    public interface ChatMessageListener {

        void onStart();

        void onRejected();

        void onChunk(String chunk);

        void onNotFound();

        void onError(boolean interrupt);
    }

    /**
     * onLoaded is only called with a non-empty list; an empty page, a parse failure or a request
     * error all come back as onFailed.
     */
    public interface ChatHistoryListener {
        void onLoaded(List<AiChat> chatList, boolean hasMore);

        void onFailed();
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Sets enabled before posting so that the pollStatus loop started by the start response is
         * allowed to run; the tracking event is sent right after the request is queued, whatever
         * its outcome.
         */
        public void startDocument(String fileId, DocResultListener onResultListener) throws JSONException {
            setEnabled(true);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", UserManager.getInstance().getUserId());

            String url = UrlManager.Companion.getInstance().getDocUrl(fileId) + "/start";
            // The reply is handled by PollingIfNeededCallback, which reports progress and then
            // begins polling.
            RawApiClient.postDefaultCode(url, jsonObject, new PollingIfNeededCallback(onResultListener, fileId));

            JSONObject eventParams = new JSONObject();
            eventParams.put("user_id", UserManager.getInstance().getUserId());
            eventParams.put("doc_id", fileId);
            DataTrackingUtil.trackEventObject("vector_document", eventParams);

        }

        /**
         * Checks a document that may already be processing. Unlike startDocument it leaves the
         * enabled flag unchanged, so its status-1 branch only polls if startDocument or
         * setEnabled(true) ran earlier.
         */
        public void checkDocument(String fileId, DocResultListener onResultListener) throws JSONException {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", UserManager.getInstance().getUserId());

            String url = UrlManager.Companion.getInstance().getDocUrl(fileId) + "/check";
            RawApiClient.postDefaultCode(url, jsonObject, new RawApiClient.StatusCallback() {

                @Override
                public void onError(int status, JSONObject errorJson) {
                    super.onError(status, errorJson);
                    String code = JsonUtils.optString(errorJson, "error_code");
                    // Error code 422005 is reported as not found; every other error becomes
                    // onError(false).
                    if (TextUtils.equals(code, "422005")) {
                        onResultListener.onNotFound();
                    } else {
                        onResultListener.onError(false);
                    }
                }

                @Override
                public void onSuccess(JSONObject resultJson) {
                    super.onSuccess(resultJson);
                    // A single status read; of its outcomes, only status 1 leads into the
                    // repeating pollStatus loop.
                    RawApiClient.getWithCode(UrlManager.Companion.getInstance().getDocUrl(fileId) + "/status", new RawApiClient.StatusCallback() {
                                // Schedules pollStatus on the main looper after 500 ms; pollStatus
                                // re-checks enabled itself before issuing a request.
                                private void pollLater() {
                                    new Handler(Looper.getMainLooper())
                                            .postDelayed(() -> pollStatus(fileId, onResultListener), 500);
                                }

                                @Override
                                public void onSuccess(JSONObject resultJson) {
                                    super.onSuccess(resultJson);
                                    int funcStatus = JsonUtils.optInt(resultJson, "status");
                                    int progress = JsonUtils.optInt(resultJson, "progress");
                                    // Progress is reported before the switch, so the listener sees
                                    // it for every status, including -1 and 2.
                                    onResultListener.onProgress(funcStatus, progress);

                                    // Status values outside -1 to 2 get nothing beyond the
                                    // onProgress call above.
                                    switch (funcStatus) {
                                        case -1:
                                            onResultListener.onError(true);
                                            break;
                                        // Status 0 resets the displayed progress to (0, 0) and
                                        // does not poll.
                                        case 0:
                                            onResultListener.onProgress(0, 0);
                                            break;
                                        case 2:
                                            // Processing is finished, so scene info and prepared
                                            // questions are fetched.
                                            fetchStatusOnce(fileId, onResultListener);
                                            break;
                                        case 1:
                                            if (isEnabled()) {
                                                pollLater();
                                            }
                                            break;
                                    }
                                }
                            }
                    );
                }
            });
        }

        public Call getCall() {
            return DocChatManager.getCall();
        }

        /**
         * Requests one page of 20 document-chat entries. hasMore is currentPage < total_pages; for
         * example page 2 of 3 gives true and page 3 of 3 gives false.
         */
        public void loadDocChatHistory(String fileId, int currentPage, ChatHistoryListener onResultListener) {
            String url = UrlManager.Companion.getInstance().getDocUrl(fileId) + "/chat_history?page_size=20&page=" + currentPage;
            RawApiClient.getWithCode(url, new RawApiClient.StatusCallback() {
                @Override
                public void onError(int status, JSONObject errorJson) {
                    super.onError(status, errorJson);
                    onResultListener.onFailed();
                }

                @Override
                public void onSuccess(JSONObject resultJson) {
                    super.onSuccess(resultJson);
                    try {
                        int totalPage = JsonUtils.optInt(resultJson, "total_pages");
                        String data = JsonUtils.optString(resultJson, "data");
                        Gson gson = new Gson();
                        Type listType = new TypeToken<List<AiChat>>() {
                        }.getType();
                        // Any exception while parsing, or an empty list, falls through to onFailed
                        // below, so callers never get an empty onLoaded.
                        List<AiChat> chatList = gson.fromJson(data, listType);
                        if (chatList.size() > 0) {
                            onResultListener.onLoaded(chatList, currentPage < totalPage);
                            return;
                        }
                    } catch (Exception ignored) {
                    }
                    onResultListener.onFailed();
                }
            });
        }

        /**
         * Same handling as loadDocChatHistory, but pages hold 10 entries, the user id is sent in
         * the query, and the URL is built from the page id.
         */
        public void loadConversationHistory(String pageId, int currentPage, ChatHistoryListener onResultListener) {
            String url = UrlManager.Companion.getInstance().getPageUrl(pageId) + "/conversation/chat_history?page_size=10&page=" + currentPage + "&user_id=" + UserManager.getInstance().getUserId();
            RawApiClient.getWithCode(url, new RawApiClient.StatusCallback() {
                @Override
                public void onError(int status, JSONObject errorJson) {
                    super.onError(status, errorJson);
                    onResultListener.onFailed();
                }

                @Override
                public void onSuccess(JSONObject resultJson) {
                    super.onSuccess(resultJson);
                    try {
                        int totalPage = JsonUtils.optInt(resultJson, "total_pages");
                        String data = JsonUtils.optString(resultJson, "data");
                        Gson gson = new Gson();
                        Type listType = new TypeToken<List<AiChat>>() {
                        }.getType();
                        List<AiChat> chatList = gson.fromJson(data, listType);
                        if (chatList.size() > 0) {
                            onResultListener.onLoaded(chatList, currentPage < totalPage);
                            return;
                        }
                    } catch (Exception ignored) {
                    }
                    onResultListener.onFailed();
                }
            });
        }

        public boolean isEnabled() {
            return DocChatManager.isEnabled();
        }

        /**
         * When showAnswer is true, onStart fires at once; otherwise it waits for the stream's
         * "accepted" event in FileChatStreamCallback. The body is {"user_id",
         * "message":{"type":"text","body":message}} and the request uses a 60-second timeout.
         */
        public void sendDocMessage(String fileId, String message, boolean showAnswer, ChatMessageListener listener) throws JSONException {
            if (showAnswer) {
                listener.onStart();
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", UserManager.getInstance().getUserId());
            JSONObject messageJsonObj = new JSONObject();
            messageJsonObj.put("type", "text");
            messageJsonObj.put("body", message);
            jsonObject.put("message", messageJsonObj);

            Handler mainHandler = new Handler(Looper.getMainLooper());

            String url = UrlManager.Companion.getInstance().getDocUrl(fileId) + "/chat";
            // The Call is stored before it is enqueued, so cancelCall can reach it as soon as
            // streaming begins.
            setCall(ApiClient.getInstance().postJsonWithTimeout(url, jsonObject, 60 * 1000L));
            Call call = getCall();
            if (call != null) {
                call.enqueue(new FileChatStreamCallback(mainHandler, listener, showAnswer));
            }

            JSONObject eventParams = new JSONObject();
            eventParams.put("user_id", UserManager.getInstance().getUserId());
            eventParams.put("doc_id", fileId);
            eventParams.put("msg", message);
            // Tracks the message as AI-created when showAnswer is set and as user-created
            // otherwise.
            if (showAnswer) {
                eventParams.put("msg_type", "ai_created");
            } else {
                eventParams.put("msg_type", "user_created");
            }
            DataTrackingUtil.trackEventObject("send_msg_of_doc", eventParams);
        }

        /**
         * Calls onStart immediately, whatever showAnswer is; here showAnswer only changes the
         * tracked msg_type. A quote is attached as meta.context with the same type and body shape
         * as the message.
         */
        public void sendWebMessage(String domain, String pageId, String message, String quoteContent, boolean showAnswer, ChatMessageListener listener) throws JSONException {
            listener.onStart();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", UserManager.getInstance().getUserId());
            JSONObject messageJsonObj = new JSONObject();
            messageJsonObj.put("type", "text");
            messageJsonObj.put("body", message);
            jsonObject.put("message", messageJsonObj);
            // TextUtils.isEmpty is true for both null and "", so neither adds a meta block.
            if (!TextUtils.isEmpty(quoteContent)) {
                JSONObject meta = new JSONObject();
                JSONObject context = new JSONObject();
                context.put("type", "text");
                context.put("body", quoteContent);
                meta.put("context", context);
                jsonObject.put("meta", meta);
            }

            Handler mainHandler = new Handler(Looper.getMainLooper());

            String url = UrlManager.Companion.getInstance().getPageUrl(pageId) + "/conversation/chat";
            setCall(ApiClient.getInstance().postJsonWithTimeout(url, jsonObject, 60 * 1000L));
            Call call = getCall();
            if (call != null) {
                // WebChatStreamCallback takes no showAnswer, because onStart has already been
                // called above.
                call.enqueue(new WebChatStreamCallback(mainHandler, listener));
            }

            JSONObject eventParams = new JSONObject();
            eventParams.put("user_id", UserManager.getInstance().getUserId());
            eventParams.put("url", domain);
            eventParams.put("msg", message);
            if (showAnswer) {
                eventParams.put("msg_type", "ai_created");
            } else {
                eventParams.put("msg_type", "user_created");
            }
            DataTrackingUtil.trackEventObject("send_msg_of_web", eventParams);
        }

        public void setCall(Call call) {
            DocChatManager.setCall(call);
        }

        public void setEnabled(boolean enabled) {
            DocChatManager.setEnabled(enabled);
        }

        /**
         * Cancelling makes the stream callbacks return quietly: onFailure and the non-200 path
         * check isCanceled, and the read loop stops on its next check.
         */
        public void cancelCall() {
            if (getCall() != null) {
                getCall().cancel();
            }
        }

        /**
         * One round of the polling loop; each successful or retryable round schedules the next one
         * 500 ms later on the main looper. The early return on a disabled flag is what ends the
         * loop once setEnabled(false) is called.
         */
        private void pollStatus(String fileId, DocResultListener listener) {
            if (!isEnabled()) {
                return;
            }
            String url = UrlManager.Companion.getInstance().getDocUrl(fileId) + "/status";
            RawApiClient.StatusCallback callback = new RawApiClient.StatusCallback() {
                private void pollLater() {
                    new Handler(Looper.getMainLooper())
                            .postDelayed(() -> pollStatus(fileId, listener), 500);
                }

                @Override
                public void onError(int status, JSONObject errorJson) {
                    super.onError(status, errorJson);
                    // A 404 ends polling without telling the listener; any other error retries
                    // after 500 ms while polling is still enabled.
                    if (status == 404) {
                        return;
                    }
                    if (!isEnabled()) {
                        return;
                    }
                    pollLater();
                }

                @Override
                public void onSuccess(JSONObject resultJson) {
                    super.onSuccess(resultJson);
                    int status = JsonUtils.optInt(resultJson, "status");
                    int progress = JsonUtils.optInt(resultJson, "progress");
                    // Progress is reported before the status is examined, so the final -1 or 2
                    // status is reported as well.
                    listener.onProgress(status, progress);
                    if (status == -1) {
                        listener.onError(true);
                        return;
                    }
                    if (status == 2) {
                        fetchStatusOnce(fileId, listener);
                        return;
                    }
                    // Only statuses 0 and 1 keep polling; any other value ends the loop without a
                    // further callback.
                    if ((status == 0 || status == 1) && isEnabled()) {
                        pollLater();
                    }
                }
            };

            RawApiClient.getWithCode(url, callback);
        }


        /**
         * Reports readiness in two stages: onSuccess is called right after the scene request is
         * queued, so it comes before onInfo, and the prepared-questions request is only made once
         * the scene info succeeds. Neither callback overrides onError, so failures here never
         * reach the listener.
         */
        private void fetchStatusOnce(String fileId, DocResultListener listener) {
            String url = UrlManager.Companion.getInstance().getChatSceneUrl();
            RawApiClient.StatusCallback callback = new RawApiClient.StatusCallback() {
                @Override
                public void onSuccess(JSONObject resultJson) {
                    super.onSuccess(resultJson);
                    listener.onInfo(resultJson);
                    RawApiClient.getWithCode(UrlManager.Companion.getInstance().getDocUrl(fileId) + "/prepared_questions", new RawApiClient.StatusCallback() {
                                @Override
                                public void onSuccess(JSONObject resultJson) {
                                    super.onSuccess(resultJson);
                                    listener.onQuestions(JsonUtils.optArray(resultJson, "questions"));
                                }
                            }
                    );
                }
            };
            RawApiClient.getWithCode(url, callback);
            listener.onSuccess();
        }

        /**
         * Reads the document-chat answer stream on OkHttp's worker thread and passes every
         * listener call through the main-thread handler.
         */
        private class FileChatStreamCallback implements Callback {
            private final Handler handler;
            private final ChatMessageListener listener;
            private final boolean showAnswer;

            public FileChatStreamCallback(Handler handler, ChatMessageListener listener, boolean showAnswer) {
                this.handler = handler;
                this.listener = listener;
                this.showAnswer = showAnswer;
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // A cancelled call ends silently, so a user-triggered cancelCall does not surface
                // as an error.
                if (call.isCanceled()) {
                    return;
                }
                handler.post(() -> listener.onError(true));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                BufferedSource source = null;
                if (response.body() != null) {
                    source = response.body().source();
                }
                final StringBuilder content = new StringBuilder();

                // Only a 200 reply is streamed; any other code falls through to onError(true)
                // unless the call was cancelled.
                if (response.code() == 200) {
                    try {
                        boolean isMsg = false;
                        boolean isError = false;
                        // Server-sent events: an "event:" line tells how to treat the following "data:" line
                        while (!call.isCanceled()) {
                            // readUtf8LineStrict throws EOFException when the stream ends, which
                            // lands in the catch below. Apart from cancellation and an error
                            // event, that is the only way out of this loop.
                            String line = source.readUtf8LineStrict();
                            if (line.length() != 0) {
                                if (line.startsWith("event:")) {
                                    // Each event line resets isError. An "accepted" event leaves
                                    // isMsg as it was, so it only triggers onStart.
                                    isError = line.contains("error");
                                    if (!isError) {
                                        if (line.contains("accepted")) {
                                            // When showAnswer was true, sendDocMessage has already
                                            // called onStart, so the call is skipped here.
                                            if (!showAnswer) {
                                                handler.post(() -> listener.onStart());
                                            }
                                        } else {
                                            isMsg = line.contains("message");
                                        }
                                    }
                                } else if (line.startsWith("data:")) {
                                    // Drops the five-character "data:" prefix and surrounding
                                    // spaces; for example, data: {"message":{"body":"Hi"}} becomes
                                    // the JSON object {"message":{"body":"Hi"}}.
                                    String json = line.substring(5).trim();
                                    JSONObject jsonObject = new JSONObject(json);

                                    if (isError) {
                                        // Error codes are matched as substrings of the whole error
                                        // payload: 422004 means rejected and 422005 means not
                                        // found.
                                        if (jsonObject.toString().contains("422004")) {
                                            handler.post(() -> listener.onRejected());
                                        } else if (jsonObject.toString().contains("422005")) {
                                            handler.post(() -> listener.onNotFound());
                                        } else {
                                            handler.post(() -> listener.onError(true));
                                        }
                                        // Reading stops at the first error event.
                                        return;
                                    }

                                    if (isMsg) {
                                        JSONObject msgObj = JsonUtils.optObject(jsonObject, "message");
                                        // Pieces are appended to content; for example, bodies
                                        // "Hel" then "lo" produce onChunk("Hel") and then
                                        // onChunk("Hello").
                                        content.append(JsonUtils.optString(msgObj, "body"));
                                        // content.toString() runs when the posted task executes,
                                        // not when it is posted, so a chunk may already include
                                        // text appended after it was posted.
                                        handler.post(() -> listener.onChunk(content.toString()));
                                    }
                                }
                            }
                            // Every line is logged, blank ones included, along with the text
                            // gathered so far.
                            Logger.e("sendFileChatLine", line);
                            Logger.e("sendFileChatStr", content.toString());
                        }
                    } catch (Exception e) {
                        // Cancels the call so the request stops, then reports the read failure as
                        // onError(false) on the main thread.
                        call.cancel();
                        handler.post(() -> listener.onError(false));
                    }
                    // Closes the body source after the loop or after an exception.
                    if (source != null) {
                        source.close();
                    }
                    Logger.e("sendFileChatStop", "stop");
                    return;
                }
                if (call.isCanceled()) {
                    return;
                }
                handler.post(() -> listener.onError(true));
            }
        }

        /**
         * Parses the web-chat stream in the same way as FileChatStreamCallback, except that
         * "accepted" events are ignored (onStart was already called) and error 422003 also shows a
         * long toast.
         */
        private class WebChatStreamCallback implements Callback {
            private final Handler handler;
            private final ChatMessageListener listener;

            public WebChatStreamCallback(Handler handler, ChatMessageListener listener) {
                this.handler = handler;
                this.listener = listener;
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (call.isCanceled()) {
                    return;
                }
                handler.post(() -> listener.onError(true));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                BufferedSource source = null;
                if (response.body() != null) {
                    source = response.body().source();
                }
                final StringBuilder content = new StringBuilder();

                if (response.code() == 200) {
                    try {
                        boolean isMsg = false;
                        boolean isError = false;
                        // Server-sent events: an "event:" line tells how to treat the following "data:" line
                        while (!call.isCanceled()) {
                            String line = source.readUtf8LineStrict();
                            if (line.length() != 0) {
                                if (line.startsWith("event:")) {
                                    isError = line.contains("error");
                                    // An "accepted" event neither starts anything nor changes
                                    // isMsg, because sendWebMessage has already called onStart.
                                    if (!isError && !line.contains("accepted")) {
                                        isMsg = line.contains("message");
                                    }
                                } else if (line.startsWith("data:")) {
                                    String json = line.substring(5).trim();
                                    JSONObject jsonObject = new JSONObject(json);

                                    if (isError) {
                                        if (jsonObject.toString().contains("422004")) {
                                            handler.post(() -> listener.onRejected());
                                        } else if (jsonObject.toString().contains("422005")) {
                                            handler.post(() -> listener.onNotFound());
                                        } else {
                                            // Error 422003 additionally shows a failure toast,
                                            // called directly on the reading thread, before the
                                            // usual onError(true).
                                            if (jsonObject.toString().contains("422003")) {
                                                ToastUtils.showLongToast(AppInitializer.getContext(), AppInitializer.getContext().getString(R.string.failed_to_answer));
                                            }
                                            handler.post(() -> listener.onError(true));
                                        }
                                        return;
                                    }

                                    if (isMsg) {
                                        JSONObject msgObj = JsonUtils.optObject(jsonObject, "message");
                                        content.append(JsonUtils.optString(msgObj, "body"));
                                        handler.post(() -> listener.onChunk(content.toString()));
                                    }
                                }
                            }
                            Logger.e("sendFileChatLine", line);
                            Logger.e("sendFileChatStr", content.toString());
                        }
                    } catch (Exception e) {
                        call.cancel();
                        handler.post(() -> listener.onError(false));
                    }
                    if (source != null) {
                        source.close();
                    }
                    Logger.e("sendFileChatStop", "stop");
                    return;
                }
                if (call.isCanceled()) {
                    return;
                }
                handler.post(() -> listener.onError(true));
            }
        }

        /**
         * Handles the reply to the start request from startDocument: it reports the returned
         * status and progress, then always enters pollStatus whatever that status is.
         */
        private class PollingIfNeededCallback extends RawApiClient.StatusCallback {
            private final DocResultListener listener;
            private final String fileId;

            PollingIfNeededCallback(DocResultListener listener, String fileId) {
                this.listener = listener;
                this.fileId = fileId;
            }

            @Override
            public void onError(int status, JSONObject errorJson) {
                super.onError(status, errorJson);
                String code = JsonUtils.optString(errorJson, "error_code");
                // 422005 means not found; any other error is reported as onError(true) and no
                // polling starts.
                if (TextUtils.equals(code, "422005")) {
                    listener.onNotFound();
                } else {
                    listener.onError(true);
                }
            }

            @Override
            public void onSuccess(JSONObject resultJson) {
                super.onSuccess(resultJson);
                int status = JsonUtils.optInt(resultJson, "status");
                int progress = JsonUtils.optInt(resultJson, "progress");
                listener.onProgress(status, progress);
                // Begins the polling loop with a fresh status GET, which runs only while enabled
                // is true, as startDocument set it.
                pollStatus(fileId, listener);
            }
        }
    }

}
