/*
 * Handles each answer to a document translation status poll. The required readiness, status and
 * retranslate fields are copied into a new SolmeTiaStatus. While the server reports preview
 * progress below 90, the value is estimated from the previous poll. The status then replaces the
 * one on the doc, and the doc goes to the given listener or, when none was given, to EvvaBex's
 * SolmeTia listener. A translate_status of 2 or 3 cancels the polling timer that
 * DocTranslateCallback started, while an rc of 1 leaves it running for the next poll.
 */
package com.evvabex.activity.interpreter.translator;

import com.evvabex.activity.common.AppSettings;
import com.evvabex.activity.interpreter.Listener.SolmeTiaListener;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.interpreter.session.Doc;
import com.evvabex.activity.interpreter.session.SolmeTiaStatus;
import com.evvabex.activity.interpreter.thread.CTimer;
import com.evvabex.activity.utils.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class QueryDocTranslateStatusCallback implements Callback {

    private Doc doc;
    private CTimer timer;
    private SolmeTiaListener listener;
    private int progressType;
    public static int TRANS_PROGRESS = 0;
    public static int PREVIEW_PROGRESS = 1;

    public QueryDocTranslateStatusCallback(Doc doc, CTimer timer, int progressType, SolmeTiaListener listener) {
        this.doc = doc;
        this.timer = timer;
        this.progressType = progressType;
        this.listener = listener;
    }

    @Override
    public void onFailure(Call call, IOException e) {
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            String respMessage = response.body().string();
            JSONObject jsonObject = new JSONObject(respMessage);
            int rc = jsonObject.getInt("rc");
            if (rc == 1) {
                Logger.d("[ Doc translate status callback] response [ rc == 1]:" + respMessage);
                return;
            }
            // These keys are read with throwing getters, so a missing one sends the whole answer
            // to the catch below without updating the doc or stopping the timer.
            int translateStatus = jsonObject.getInt("translate_status");
            int previewStatus = jsonObject.getInt("preview_status");
            boolean isPreviewDocxReady = jsonObject.getBoolean("is_preview_docx_ready");
            boolean isPreviewPdfReady = jsonObject.getBoolean("is_preview_pdf_ready");
            boolean isFullDocxReady = jsonObject.getBoolean("is_full_docx_ready");
            boolean isFullPdfReady = jsonObject.getBoolean("is_full_pdf_ready");
            JSONObject canTranslate =  jsonObject.getJSONObject("can_retranslate");
            boolean ocr =  canTranslate.getBoolean("ocr");
            boolean formula =  canTranslate.getBoolean("formula");
            if(jsonObject.has("is_full_pdf_ready")){
                isFullPdfReady = jsonObject.getBoolean("is_full_pdf_ready");
            }
            SolmeTiaStatus status = new SolmeTiaStatus();
            status.setStatus(translateStatus);
            status.setPreviewStatus(previewStatus);
            status.setPreviewDocxReady(isPreviewDocxReady);
            status.setPreviewPdfReady(isPreviewPdfReady);
            status.setFullDocxReady(isFullDocxReady);
            status.setFullPdfReady(isFullPdfReady);
            status.setShowStatusDetail(jsonObject.getBoolean("show_status_detail"));
            status.setFormula(formula);
            status.setOcr(ocr);

            if(jsonObject.has("is_full_uncomparison_docx_ready")){
                status.setFullUncomparisonDocxReady(jsonObject.getBoolean("is_full_uncomparison_docx_ready"));
            }

            if(jsonObject.has("is_full_uncomparison_pdf_ready")){
                status.setFullUncomparisonPdfReady(jsonObject.getBoolean("is_full_uncomparison_pdf_ready"));
            }

            // An absent or JSON-null value counts as 0.
            int progress = jsonObject.isNull("progress") ? 0 : jsonObject.getInt("progress");
            int previewProgress = jsonObject.isNull("preview_progress") ? 0 : jsonObject.getInt("preview_progress");
            // A ready preview docx forces 100, which skips the estimate below.
            if (isPreviewDocxReady) {
                previewProgress = 100;
            }
            long maxWaitMills = AppSettings.getLong("max_wait_time");
            if (doc != null) {
                if (previewProgress < 90) {
                    // The estimate goes on from the progress of the previous poll, kept on the
                    // doc; the first poll of a doc with no status starts from 0.
                    SolmeTiaStatus lastStatus = doc.getSolmeTiaStatus() != null ? doc.getSolmeTiaStatus() : status;
                    if (lastStatus.getPreviewProgress() < 90) {
                        // The step per poll is 90 divided by the maximum wait in whole seconds,
                        // times the interval in seconds, all in integer arithmetic. With a 30000
                        // ms wait and a 2000 ms interval, 90 / 30 = 3 and 3 * 2000 / 1000 = 6, so
                        // a last value of 40 becomes 46. A maximum wait above 90 seconds makes the
                        // first division 0, so the estimate stays where it is.
                        previewProgress = (int) (90L / (maxWaitMills / 1000L) * timer.getInterval() / 1000L) + lastStatus.getPreviewProgress();
                    } else {
                        // Once the stored value reaches 90 it is held: 88 plus a step of 6 gives
                        // 94, and every later poll that reports below 90 keeps 94.
                        previewProgress = lastStatus.getPreviewProgress();
                    }
                }
                status.setProgress(progress);
                status.setPreviewStatus(previewStatus);
                status.setPreviewProgress(previewProgress);
                // Status is polled only after the upload was accepted, so upload progress is fixed
                // at 100.
                status.setUploadProgress(100);
                // Storing the status here is what lets the next poll continue its estimate.
                doc.setSolmeTiaStatus(status);
                if (listener != null) {
                    listener.onSolmeTiaResult(doc);
                } else {
                    // Exceptions from the fallback listener are swallowed so they do not reach the
                    // outer catch.
                    try{
                        if (EvvaBex.getInstance() != null) {
                            if (EvvaBex.getInstance().getSolmeTiaListener() != null) {
                                EvvaBex.getInstance().getSolmeTiaListener().onSolmeTiaResult(doc);
                            }
                        }
                    }catch (Exception e){}
                }
            }

            // This check runs even when doc is null.
            if (translateStatus == 2 || translateStatus == 3) {
                timer.cancel();
            }

        } catch (Exception e) {
            Logger.e("json parse error:" + e.getMessage());
            EvvaBex.getInstance().errorStatusCheck();
            e.printStackTrace();
        }
    }
}
