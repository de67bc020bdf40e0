/*
 * Turns a text translation response into TextWords and hands it to a TranslateListener. An answer
 * needs rc, a target that is a string or an array of lines, an rc equal to 0 and a lang object.
 * Without these, and on a transport failure or malformed JSON, onTranslateError is called. On
 * success the detected languages set the trans type, and a matching entry in the local vocabulary
 * overrides the server translation, which is then kept as the original.
 */
package com.evvabex.activity.interpreter.translator;

import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.interpreter.session.TextWords;
import com.evvabex.activity.model.TransVocabulary;

import java.io.IOException;

import app.dictionary.VocabularyDao;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashModeTranslateCallback implements Callback {

    private TextWords textWords;
    private TranslateListener listener;

    public interface TranslateListener{
        void onTranslateResult(TextWords textWords);
        void onTranslateError();
    }

    public SplashModeTranslateCallback(TextWords textWords, TranslateListener listener) {
        this.textWords = textWords;
        this.listener = listener;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        listener.onTranslateError();
    }

    @Override
    public void onResponse(Call call, Response response)  throws IOException {
        // An IOException from reading the body is not caught, so it leaves without calling the
        // listener.
        try {
            String  respMessage = response.body().string();
            JSONObject jsonObject = new JSONObject(respMessage);
            if(!jsonObject.has("rc")){
                listener.onTranslateError();
                return;
            }
            int rc =  jsonObject.getInt("rc");

            String target = "";
            // Array targets are joined with line breaks, e.g. ["Hi", "there"] becomes "Hi\nthere";
            // a missing target throws and ends in onTranslateError.
            if(jsonObject.get("target") instanceof JSONArray) {
                JSONArray targetArray = jsonObject.getJSONArray("target");
                for (int i = 0; i < targetArray.length(); i++) {
                    if (i != 0) {
                        target+="\n";
                    }
                    String translateText = targetArray.getString(i);
                    target+=translateText;
                }
            } else {
                target = jsonObject.getString("target");
            }

            // rc is checked only after target is read, so an answer with a nonzero rc and no
            // target reaches onTranslateError through the catch instead.
            if(rc!=0) {
                listener.onTranslateError();
                return;
            }

            JSONObject langObject = jsonObject.getJSONObject("lang");
            String sourceLang = langObject.getString("source_lang");
            String targetLang = langObject.getString("target_lang");
            textWords.setLanguage(sourceLang);
            textWords.setTargetlanguage(targetLang);
            // The trans type joins the detected languages with "2", the same form ObservingThread
            // builds for dictionary lookups.
            textWords.setTransType(sourceLang+"2"+targetLang);
            VocabularyDao vocabularyDao = new VocabularyDao(EvvaBex.getInstance().getContext());
            // The lookup key is the source text followed by the trans type, e.g. "hello" with
            // "en2ja" gives "helloen2ja".
            TransVocabulary vocabulary = vocabularyDao.findBySource(textWords.getSource()+textWords.getTransType());
            // Both aiType cases apply the same rule: a saved vocabulary translation wins and the
            // server's target is kept as the original translation; otherwise the target becomes
            // the translation.
            if(textWords.getAiType() == 0) {
                if (vocabulary != null) {
                    textWords.setTranslation(vocabulary.getTranslation());
                    textWords.setOriginalTranslation(target);
                } else {
                    textWords.setTranslation(target);
                }
            } else {
                if(vocabulary != null){
                    textWords.setTranslation(vocabulary.getTranslation());
                    textWords.setOriginalTranslation(target);
                }else{
                    textWords.setTranslation(target);
                }
            }
            listener.onTranslateResult(textWords);
        } catch (JSONException e) {
            listener.onTranslateError();
        }

    }
}
