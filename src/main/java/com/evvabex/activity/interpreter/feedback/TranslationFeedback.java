/*
 * Manages one translation-correction cycle. openFeedbackMode records the source, target and
 * translation type, switches EvvaBex into feedback mode and tells the listener FEEDBACK_MODE_ON.
 * execFeedback then stores the user's translation in the local vocabulary, posts it to the
 * server's /dict/add_word endpoint and calls finishFeedback, which clears the state and reports
 * FEEDBACK_MODE_OFF. The fields are static even though they are assigned through this, so every
 * instance shares one feedback session, and open must precede exec.
 */
package com.evvabex.activity.interpreter.feedback;

import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.common.AppSettings;
import com.evvabex.activity.interpreter.entity.CServiceStatus;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.model.TransVocabulary;
import com.evvabex.activity.utils.Logger;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;

import java.io.IOException;

import app.dictionary.VocabularyDao;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.ApiClient;

public class TranslationFeedback {

    private static String source = null;
    private static String translation = null;
    private static String target = null;
    private static String transType;
    private static boolean isGPT = false;

    /**
     * Sends one word entry and the user id as JSON with a token header. The call is enqueued
     * asynchronously and both callbacks are empty, so failures and server replies are ignored.
     */
    private void submitFeedbackToRemote(String source, String target){
        String base_url = UrlManager.Companion.getInstance().getBaseUrl(UserManager.getInstance().getUserId());
        String url = base_url + "/dict/add_word";
        String token = AppSettings.getString("translate_token");

        Request.Builder requestBuilder = new Request.Builder()
                .addHeader("X-Authorization","token "+ token)
                .addHeader("Connection","keep-alive")
                .url(url);

        MediaType JSON  = MediaType.parse("application/json; charset=utf-8");

        JSONObject jsonRoot = new JSONObject();
        JSONObject word = new JSONObject();
        // If a put throws, the exception is logged and the request still goes out with whatever
        // the root object held at that point.
        try {
            word.put("source", source);
            word.put("target", target);
            word.put("trans_type", transType);
            word.put("case_sensitive", "false");

            JSONArray words = new JSONArray();
            words.put(word);

            jsonRoot.put("words", words);
            jsonRoot.put("user_id", UserManager.getInstance().getUserId());


        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }

        RequestBody requestBody = RequestBody.create(JSON, jsonRoot.toString());
        Request request = requestBuilder.post(requestBody).build();
        OkHttpClient okHttpClient = ApiClient.getInstance().getClient();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
            }
        });
    }

    /**
     * 保存译文到本地词库并提交反馈，然后结束反馈模式
     */
    public void execFeedback(String translation){
        this.translation = translation;
        VocabularyDao vocabularyDao = new VocabularyDao(EvvaBex.getInstance().getContext());
        // The lookup key is source joined directly to transType, so "abc" and "x" give "abcx";
        // after finishFeedback or without openFeedbackMode, the null source becomes the text
        // "null" in the key.
        TransVocabulary transVocabulary = vocabularyDao.findBySource(this.source + this.transType);
        if(transVocabulary != null){
            transVocabulary.setTranslation(this.translation);
        }
        else {
            transVocabulary = new TransVocabulary();
            transVocabulary.setWords(this.source + this.transType);
            transVocabulary.setTranslation(this.translation);
        }
        // saveOrUpdate covers both branches: an existing entry gets its translation replaced, and
        // a new entry is created under the same key.
        vocabularyDao.saveOrUpdate(transVocabulary);
        // The remote request sends the new translation as the target.
        submitFeedbackToRemote(source, translation);
        // Clearing the shared fields here does not alter the request, because its body was built
        // before enqueue returned.
        finishFeedback();
    }

    public void finishFeedback(){
        this.source = null;
        this.target = null;
        this.translation = null;
        // transType is reset to an empty string, not to null.
        this.transType = "";

        EvvaBex evvaBex = EvvaBex.getInstance();
        evvaBex.setInFeedbackMode(false);

        CServiceStatus interpreterServiceStatus = new CServiceStatus(
                AppConstant.FEEDBACK_MODE_OFF);
        evvaBex.getInterpreterListener().onServiceStatus(interpreterServiceStatus);
    }

    /**
     * isGPT is true only when modelType is 1; any other value clears it.
     */
    public void openFeedbackMode(String source,  String target, String transType, int modelType){
        this.source = source;
        this.target = target;
        this.transType = transType;
        this.isGPT = (modelType == 1);

        EvvaBex evvaBex = EvvaBex.getInstance();
        evvaBex.setInFeedbackMode(true);

        CServiceStatus interpreterServiceStatus = new CServiceStatus(
                AppConstant.FEEDBACK_MODE_ON);
        evvaBex.getInterpreterListener().onServiceStatus(interpreterServiceStatus);
    }
}
