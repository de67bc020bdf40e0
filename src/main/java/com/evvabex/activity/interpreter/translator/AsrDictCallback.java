/*
 * Receives the answer to a DictRequestor lookup for one speech session and turns it into DictWords
 * on that session's SessionWords. A response carrying a wiki item, a dictionary entry or both is
 * parsed into WikiWord and DictionaryWord parts; anything else, or a malformed body, marks the
 * words as having no dictionary content. After parsing, the listener gets the session's adopted
 * words through onAsrTransResult, the delivery ObservingThread skips for dictionary sessions. A
 * transport failure instead reports a CError and delivers no result.
 */
package com.evvabex.activity.interpreter.translator;

import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.interpreter.Listener.InterpreterListener;
import com.evvabex.activity.interpreter.entity.CError;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.interpreter.session.DictWords;
import com.evvabex.activity.interpreter.session.DictionaryWord;
import com.evvabex.activity.interpreter.session.Pron;
import com.evvabex.activity.interpreter.session.SessionWords;
import com.evvabex.activity.interpreter.session.SpeechSession;
import com.evvabex.activity.interpreter.session.WikiWord;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsrDictCallback implements Callback {
    public SpeechSession speechSession;
    /**
     * Receives the dictionary data; ObservingThread passes the session's adopted words here, so it
     * is the same object later sent to the listener.
     */
    private SessionWords sessionWords;
    public AsrDictCallback(SpeechSession speechSession, SessionWords originText) {
        this.speechSession = speechSession;
        this.sessionWords = originText;
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        Logger.d("dict onFailure:"+e.getMessage());
        EvvaBex evvaBex = EvvaBex.getInstance();
        // The error is dropped when no listener is registered.
        if (evvaBex.getInterpreterListener() != null) {
            evvaBex.getInterpreterListener().onError(new CError(
                    AppConstant.QUERY_DICT_SERVICE_FAILED, AppConstant.QUERY_DIC_SERVICE_FAILED_MSG + "[" + e.getMessage() + "]"));
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            // An IOException from reading the body leaves this method without notifying the
            // listener, since only JSONException is caught.
            String respMessage = response.body().string();
            Logger.d("[ text dict callback] response:" + respMessage);
            JSONObject jsonObject = new JSONObject(respMessage);
            int rc = jsonObject.getInt("rc");
            // An rc of 1 returns before the listener call at the end, so the session's words are
            // not delivered for that response.
            if (rc == 1) {
                return;
            }
            // Both objects are required: a missing wiki or dictionary key throws JSONException and
            // falls to the catch, which clears the dictionary data.
            JSONObject wikiObject = jsonObject.getJSONObject("wiki");
            JSONObject dictObject = jsonObject.getJSONObject("dictionary");
            if (wikiObject.has("item") || dictObject.has("entry")) {
                DictWords dictWords = new DictWords();
                // Inside the wiki object, item, description, sitelink and image_url are all read
                // with getters that throw when absent, so a partial wiki entry discards the whole
                // result.
                if (wikiObject.has("item")) {
                    WikiWord wikiWord = new WikiWord();
                    wikiWord.setWordSource(wikiObject.getJSONObject("item").getString("source"));
                    wikiWord.setWordTarget(wikiObject.getJSONObject("item").getString("target"));
                    wikiWord.setSummarySource(wikiObject.getJSONObject("description").getString("source"));
                    wikiWord.setSummaryTarget(wikiObject.getJSONObject("description").getString("target"));
                    wikiWord.setSiteLink(wikiObject.getString("sitelink"));
                    String imageUrl = wikiObject.getString("image_url");
                    imageUrl = SdkUtil.formatURL(imageUrl);
                    wikiWord.setImageLink(imageUrl);
                    dictWords.setWikiWord(wikiWord);
                }
                if (dictObject.has("entry")) {
                    DictionaryWord dictionaryWord = new DictionaryWord();
                    dictionaryWord.setItem(dictObject.getString("entry"));
                    // Each key of prons becomes one Pron value, added in the JSON object's
                    // iteration order.
                    JSONObject pronObject = dictObject.getJSONObject("prons");
                    Pron pron = new Pron();
                    Iterator<String> it = pronObject.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        pron.addValue(key, pronObject.getString(key));
                    }
                    Logger.d("pron:" + pron.toString());
                    dictionaryWord.setPron(pron);
                    JSONArray explanationsArray = dictObject.getJSONArray("explanations");
                    List<String> explanations = new ArrayList<>();
                    for (int i = 0; i < explanationsArray.length(); i++) {
                        explanations.add(explanationsArray.getString(i));
                    }
                    dictionaryWord.setExplainations(explanations);
                    dictWords.setDictionaryWord(dictionaryWord);
                }
                // containDict is set true first and cleared only when DictWords reports that both
                // the wiki and dictionary parts have no value; the DictWords is stored either way.
                sessionWords.setContainDict(true);
                if(dictWords.isWikiNoValue() && dictWords.isDictionaryWordNoValue()) {
                    sessionWords.setContainDict(false);
                }
                sessionWords.setDictWords(dictWords);
            } else {
                sessionWords.setContainDict(false);
            }
        } catch (JSONException e) {
            // Parsing errors leave no partial DictWords behind, yet the listener below is still
            // called with the words.
            sessionWords.setContainDict(false);
            sessionWords.setDictWords(null);
            e.printStackTrace();
        }
        InterpreterListener interpreterListener = EvvaBex.getInstance().getInterpreterListener();
        if (interpreterListener != null) {
            interpreterListener.onAsrTransResult(speechSession.getAdoptedSessionWords());
        }
    }
}
