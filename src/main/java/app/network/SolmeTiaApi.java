/*
 * Wraps the server calls for a translated document: polling its status, asking for retranslation
 * and deleting it. fetchStatus and retranslate each post a request through ApiClient3 with a
 * callback class that turns the JSON reply, or an error, into a SolmeTiaStatus for the caller's
 * StatusListener. Every outcome, success or error, ends in exactly one onResult call, so callers
 * never have to handle a missing reply. Deletion ignores the server's response and runs on its own
 * thread.
 */
package app.network;

import android.text.TextUtils;

import com.evvabex.activity.interpreter.session.SolmeTiaStatus;
import com.evvabex.activity.utils.ThreadUtils;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;

import app.core.AppInitializer;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SolmeTiaApi {
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        /**
         * Delegates to the private constructor and ignores the marker; the static companion field
         * passes null here.
         */
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Builds the path from the API version URL, so docId "abc" gives
         * "<apiVersionUrl>/doc/abc/delete". The returned string is discarded, so a failed delete
         * is never reported.
         */
        private static final void deleteDoc(String docId) {
            ApiClient.getInstance().fetchString(UrlManager.Companion.getInstance().getApiVersionUrl() + "/doc/" + docId + "/delete");
        }

        public final void fetchStatus(String fileId, final StatusListener onResultListener) {
            Intrinsics.checkNotNullParameter(fileId, "fileId");
            Intrinsics.checkNotNullParameter(onResultListener, "onResultListener");
            // The status endpoint is the document URL with "/status" appended, sent through
            // postWithRc rather than the postDefault used for retranslation.
            ApiClient3.postWithRc(UrlManager.Companion.getInstance().getDocUrl(fileId) + "/status", new StatusFetchCallback(onResultListener));
        }

        /**
         * Asks the server to translate the document again, with formula recognition when formula is
         * true, otherwise OCR.
         */
        public final void retranslate(String docId, boolean formula, final StatusListener onResultListener) {
            Intrinsics.checkNotNullParameter(docId, "docId");
            Intrinsics.checkNotNullParameter(onResultListener, "onResultListener");
            JSONObject params = new JSONObject();
            try {
                params.put("formula", formula);
                // The two flags are always opposites, so formula=true sends
                // {"formula":true,"ocr":false} along with the resolved user id.
                params.put("ocr", !formula);
                params.put("user_id", UserManager.getInstance().resolveUserId(AppInitializer.getContext()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ApiClient3.postDefault(UrlManager.Companion.getInstance().getRetranslateUrl(docId), params, new RetranslateCallback(onResultListener));
        }

        // Sends the delete request on a background thread
        public final void deleteDocAsync(final String docId) {
            // TextUtils.isEmpty is also true for null, so neither null nor "" starts a thread.
            if (!TextUtils.isEmpty(docId)) {
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        deleteDoc(docId);
                    }
                }).start();
            }
        }

        public static final class StatusFetchCallback extends ApiClient3.ResultCallback {
            final StatusListener listener;

            StatusFetchCallback(StatusListener statusListener) {
                this.listener = statusListener;
            }

            @Override
            public void onSuccess(final JSONObject resultJson) {
                Intrinsics.checkNotNullParameter(resultJson, "resultJson");
                super.onSuccess(resultJson);
                final StatusListener statusListener = this.listener;
                // Parsing and delivery are posted to the main thread, so the listener runs there
                // on success.
                ThreadUtils.postToMainThread(new Runnable() {
                    @Override
                    public final void run() {
                        SolmeTiaApi.Companion.StatusFetchCallback.deliverStatus(resultJson, statusListener);
                    }
                });
            }

            @Override
            public void onError(String str) {
                // A failed request yields a fresh SolmeTiaStatus with default values rather than
                // null, so listeners must not treat it as a real server state.
                this.listener.onResult(new SolmeTiaStatus());
            }

            private static final void deliverStatus(JSONObject resultJson, StatusListener listener) {
                SolmeTiaStatus solmeTiaStatus = new SolmeTiaStatus();
                try {
                    // These four flags are set as soon as they are read, so they survive a later
                    // missing key.
                    solmeTiaStatus.setFullDocxReady(resultJson.getBoolean("is_full_docx_ready"));
                    solmeTiaStatus.setFullPdfReady(resultJson.getBoolean("is_full_pdf_ready"));
                    solmeTiaStatus.setFullUncomparisonDocxReady(resultJson.getBoolean("is_full_uncomparison_docx_ready"));
                    solmeTiaStatus.setFullUncomparisonPdfReady(resultJson.getBoolean("is_full_uncomparison_pdf_ready"));
                    // The values from here through can_retranslate go into locals and are applied
                    // only after every one of them has been read. A missing key among them
                    // therefore leaves all of them at their defaults, even though the four
                    // full-document flags above were already set.
                    int translateStatus = resultJson.getInt("translate_status");
                    int previewStatus = resultJson.getInt("preview_status");
                    boolean previewDocxReady = resultJson.getBoolean("is_preview_docx_ready");
                    boolean previewPdfReady = resultJson.getBoolean("is_preview_pdf_ready");
                    JSONObject canRetranslate = resultJson.getJSONObject("can_retranslate");
                    boolean canRetranslateOcr = canRetranslate.getBoolean("ocr");
                    boolean canRetranslateFormula = canRetranslate.getBoolean("formula");
                    solmeTiaStatus.setStatus(translateStatus);
                    solmeTiaStatus.setPreviewStatus(previewStatus);
                    solmeTiaStatus.setPreviewDocxReady(previewDocxReady);
                    solmeTiaStatus.setPreviewPdfReady(previewPdfReady);
                    // This key is read after the locals are applied, so if it is absent only this
                    // flag keeps its default.
                    solmeTiaStatus.setShowStatusDetail(resultJson.getBoolean("show_status_detail"));
                    solmeTiaStatus.setFormula(canRetranslateFormula);
                    solmeTiaStatus.setOcr(canRetranslateOcr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached even after a JSONException, so the listener gets a partly filled status
                // rather than nothing.
                listener.onResult(solmeTiaStatus);
            }
        }

        public static final class RetranslateCallback extends ApiClient3.ResultCallback {
            final StatusListener listener;

            RetranslateCallback(StatusListener statusListener) {
                this.listener = statusListener;
            }

            @Override
            public void onSuccess(final JSONObject resultJson) {
                Intrinsics.checkNotNullParameter(resultJson, "resultJson");
                super.onSuccess(resultJson);
                SolmeTiaStatus solmeTiaStatus = new SolmeTiaStatus();
                // The reply body is not inspected here; any successful reply is reported as status
                // 1 with every other field left at its default.
                solmeTiaStatus.setStatus(1);
                this.listener.onResult(solmeTiaStatus);
            }

            @Override
            public void onError(String str) {
                this.listener.onResult(new SolmeTiaStatus());
            }
        }
    }

    public interface StatusListener {
        /**
         * Called once per request, for success and failure alike.
         */
        void onResult(SolmeTiaStatus solmeTiaStatus);
    }
}
