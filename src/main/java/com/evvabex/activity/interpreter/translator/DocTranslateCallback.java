/*
 * Handles the server's answer to a document upload. A failure or an rc of -1 marks the doc's
 * status as upload failed and passes the doc to the SolmeTia listener. A successful answer stores
 * the returned doc id and MD5 on the doc and starts a CTimer, kept on the doc under UPLOAD_TIMER.
 * That timer repeatedly queries the translation status through QueryDocTranslateStatusCallback
 * until that callback cancels it.
 */
package com.evvabex.activity.interpreter.translator;

import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.common.AppSettings;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.interpreter.session.Doc;
import com.evvabex.activity.interpreter.thread.CTimer;
import com.evvabex.activity.utils.Logger;

import java.io.IOException;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DocTranslateCallback implements Callback{
    private Doc doc;

    public DocTranslateCallback(Doc doc) {
        this.doc = doc;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        try{
            // Canceled calls are ignored; any exception here, including one from a null message,
            // is swallowed, so this callback does not throw.
            if(!e.getMessage().equalsIgnoreCase("Canceled")){
                EvvaBex evvaBex = EvvaBex.getInstance();
                if (evvaBex.getInterpreterListener() != null) {
                    doc.getSolmeTiaStatus().setStatus(AppConstant.FILE_UPLOAD_FAIL);
                    evvaBex.getSolmeTiaListener().onSolmeTiaResult(doc);
                }
            }
        }catch(Exception e1){}

    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            String  respMessage = response.body().string();
            JSONObject jsonObject =  new JSONObject(respMessage);
            int rc =  jsonObject.getInt("rc");
            // An rc of 1 ends handling with no status change and no timer.
            if(rc == 1){
                Logger.d("[ Doc translate callback] response [ rc == 1]:" + respMessage);
                return;
            }
            if(rc == -1){
                EvvaBex evvaBex = EvvaBex.getInstance();
                if (evvaBex.getSolmeTiaListener() != null) {
                    doc.getSolmeTiaStatus().setStatus(AppConstant.FILE_UPLOAD_FAIL);
                    evvaBex.getSolmeTiaListener().onSolmeTiaResult(doc);
                }
                return;
            }
            String md5 = jsonObject.getString("filemd5");
            final String docId = jsonObject.getString("doc_id");
            doc.setDocId(docId);
            doc.setMd5(md5);
            // The same interval is the timer's constructor argument and the schedule period;
            // QueryDocTranslateStatusCallback reads it back through getInterval for its progress
            // estimate.
            final int interval = AppSettings.getInt("doc_status_check_interval");
            final CTimer timer  = new CTimer(interval);
            doc.setTimer(Doc.UPLOAD_TIMER,timer);
            timer.schedule(new TimerTask() {// 定期取得转化进度
                @Override
                public void run() {
                    // A null listener makes the status callback fall back to EvvaBex's SolmeTia
                    // listener.
                    Translator.getInstance().queryDocTranslateStatus(docId, new QueryDocTranslateStatusCallback(doc, timer, QueryDocTranslateStatusCallback.PREVIEW_PROGRESS, null));
                }
            }, 0, interval);

        } catch (JSONException e) {
            // A missing filemd5 or doc_id lands here before any timer is created.
            Logger.e("json parse error:" + e.getMessage());
            EvvaBex.getInstance().errorStatusCheck();
            e.printStackTrace();
        }
    }
}
