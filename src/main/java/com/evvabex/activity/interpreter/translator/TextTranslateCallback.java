/*
 * Handles the server reply to a text translation request and reports the outcome to the listener
 * held by the EvvaBex singleton. On success it writes the languages and the translated text into
 * the TextWords given to the constructor. It then either queues speech and delivers the TextWords,
 * or, when the server marks the source as a dictionary entry, sends a dictionary lookup. In that
 * case the nested DictCallback adds the entry to the same TextWords and delivers it instead.
 * Failures end in an empty translation, a CError, or a call to errorStatusCheck.
 */
package com.evvabex.activity.interpreter.translator;

import android.text.TextUtils;

import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.interpreter.entity.CError;
import com.evvabex.activity.interpreter.entity.SpeakText;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.interpreter.session.DictWords;
import com.evvabex.activity.interpreter.session.DictionaryWord;
import com.evvabex.activity.interpreter.session.Pron;
import com.evvabex.activity.interpreter.session.TextWords;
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

import app.network.JsonUtils;

public class TextTranslateCallback implements Callback {

    /**
     * The one request's state, shared by both callbacks: the outer callback fills in languages and
     * translation, and DictCallback later adds dictionary data to the same object before delivery.
     */
    private TextWords textWords;

    public TextTranslateCallback(TextWords textWords) {
        this.textWords = textWords;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // A transport failure is reported only when a listener is registered; an empty translation
        // tells the listener that the text could not be translated.
        if (EvvaBex.getInstance().getInterpreterListener() != null) {
            textWords.setTranslation("");
            EvvaBex.getInstance().getInterpreterListener().onTextTransResult(textWords);
            EvvaBex.getInstance().errorStatusCheck();
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            // The body can be read only once, so the whole reply is parsed from this one string.
            String resultString = response.body().string();
            JSONObject jsonResult = new JSONObject(resultString);
            EvvaBex evvaBex = EvvaBex.getInstance();
            // Replies without "rc" go to the error_code branch, and a missing error_code there
            // throws into the JSONException handler below.
            if (jsonResult.has("rc")) {
                int rc = jsonResult.getInt("rc");
                String target = "";

                // Matches the array form the request uses for multi-line source: a target of
                // ["Hello","World"] becomes "Hello\nWorld".
                if (jsonResult.get("target") instanceof JSONArray) {//如果target字段为数组类型，则使用换行符拼接
                    JSONArray targetArray = jsonResult.getJSONArray("target");
                    for (int i = 0; i < targetArray.length(); i++) {
                        if (i != 0) {
                            target += "\n";
                        }
                        target += targetArray.getString(i);
                    }
                } else {
                    target = jsonResult.getString("target");//获取target字段
                }
                // On a non-zero rc the listener gets an error for the "Unsupported model llm"
                // message. Any other failure reports an empty translation.
                if (rc != 0) {//翻译失败

                    if (TextUtils.equals(target, "Unsupported model llm")) {
                        //翻译引擎不支持LLM功能
                        if (evvaBex.getInterpreterListener() != null) {
                            evvaBex.getInterpreterListener().onError(new CError(AppConstant.UNSPPORTED_MODE_LLM,
                                    textWords.getSource(),
                                    textWords.getTime(),
                                    textWords.getLanguage(),
                                    textWords.getTransType()));
                        }
                    } else if (evvaBex.getInterpreterListener() != null) {
                        textWords.setTranslation("");
                        evvaBex.getInterpreterListener().onTextTransResult(textWords);
                        evvaBex.errorStatusCheck();
                    }

                } else {
                    //翻译成功，取出翻译文本和其它属性字段
                    JSONObject langObj = jsonResult.getJSONObject("lang");
                    String source_lang = langObj.getString("source_lang");//原始语言
                    String target_lang = langObj.getString("target_lang");//目标语言
                    textWords.setLanguage(source_lang);
                    textWords.setTargetlanguage(target_lang);
                    // Builds the pair key from both codes, e.g. "en" and "zh" give "en2zh"; the
                    // dictionary request below is keyed by this value.
                    textWords.setTransType(source_lang + "2" + target_lang);

                    // Only an aiType of 0 can lead to a dictionary lookup; any other aiType takes
                    // the translation as it is and goes straight to speech and delivery.
                    if (textWords.getAiType() == 0) {
                        textWords.setTranslation(target);
                        //服务端标记为词条时才发起查词典请求
                        if (TextUtils.equals("1", JsonUtils.optString(jsonResult, "isdict"))) {
                            textWords.setContainDict(true);
                            //请求查词典
                            DictRequestor.getInstance().request(textWords.getSource(), textWords.getTransType(), new DictCallback());
                            //结果在查词典的异步回调中返回
                            return;
                        }
                    } else {
                        textWords.setTranslation(target);
                    }

                    // Speech is queued before the listener is notified, and only in the "text"
                    // scene (any case) when text mute mode is off.
                    if (evvaBex.getTransScene().equalsIgnoreCase("text") && !evvaBex.isTextTransMuteMode()) {
                        Logger.d("SpeakQueue offer " + textWords.getTranslation() + textWords.getTargetlanguage());
                        //翻译为文本，且不是静音模式，就播放文字发音
                        EvvaBex.getInstance().getSpeakQueue().offer(new SpeakText(textWords.getTranslation(), textWords.getTargetlanguage()));
                    }
                    if (EvvaBex.getInstance().getInterpreterListener() != null) {
                        EvvaBex.getInstance().getInterpreterListener().onTextTransResult(textWords);
                    }
                }
            } else if (TextUtils.equals(jsonResult.getString("error_code"), "491003")) {
                //翻译引擎LLM不能翻译某些特定文本，返回特定的错误码
                if (evvaBex.getInterpreterListener() != null) evvaBex.getInterpreterListener()
                        .onError(new CError(AppConstant.LLM_REMOTE_CONTENT_ERROR,
                                textWords.getSource(),
                                textWords.getTime(),
                                textWords.getLanguage(),
                                textWords.getTransType()));
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing required field ends here: the listener gets no result,
            // and only the error status check runs.
            EvvaBex.getInstance().errorStatusCheck();
        }
    }

    /**
     * Finishes a request that needed a dictionary lookup: it attaches wiki and dictionary data to
     * the outer TextWords, then queues speech and delivers the result itself.
     */
    private class DictCallback implements Callback {

        @Override
        public void onFailure(Call call, IOException e) {
            // A failed lookup reports a CError carrying the exception message; the translated
            // TextWords is not delivered on this path.
            EvvaBex evvaBex = EvvaBex.getInstance();
            if (evvaBex.getInterpreterListener() != null) {
                evvaBex.getInterpreterListener().onError(new CError(AppConstant.QUERY_DICT_SERVICE_FAILED,
                        AppConstant.QUERY_DIC_SERVICE_FAILED_MSG + "[" + e.getMessage() + "]"));
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            try {
                String body = response.body().string();

                JSONObject jsonResult = new JSONObject(body);
                int rc = jsonResult.getInt("rc");
                // An rc of 1 is treated as a failed lookup and delivers the plain translation.
                // Every other rc is parsed as a dictionary result.
                if (rc != 1) {
                    // Both objects must be present whenever rc is not 1; if either is missing, the
                    // exception goes to the catch block, which still delivers the plain
                    // translation.
                    JSONObject wikiObj = jsonResult.getJSONObject("wiki");
                    JSONObject dictionaryObj = jsonResult.getJSONObject("dictionary");
                    if (wikiObj.has("item") || dictionaryObj.has("entry")) {
                        DictWords dictWords = new DictWords();
                        //取出wiki的词汇、摘要、链接
                        if (wikiObj.has("item")) {
                            WikiWord wikiWord = new WikiWord();
                            wikiWord.setWordSource(wikiObj.getJSONObject("item").getString("source"));
                            wikiWord.setWordTarget(wikiObj.getJSONObject("item").getString("target"));
                            // When "item" is present, "description", "sitelink" and "image_url"
                            // are required too, or the whole reply drops to the catch block.
                            wikiWord.setSummarySource(wikiObj.getJSONObject("description").getString("source"));
                            wikiWord.setSummaryTarget(wikiObj.getJSONObject("description").getString("target"));
                            wikiWord.setSiteLink(wikiObj.getString("sitelink"));
                            wikiWord.setImageLink(SdkUtil.formatURL(wikiObj.getString("image_url")));
                            dictWords.setWikiWord(wikiWord);
                        }
                        //取出词典的词汇、发音、定义
                        if (dictionaryObj.has("entry")) {
                            DictionaryWord dictionaryWord = new DictionaryWord();
                            dictionaryWord.setItem(dictionaryObj.getString("entry"));
                            if (dictionaryObj.has("prons")) {
                                JSONObject prons = dictionaryObj.getJSONObject("prons");
                                Pron pron = new Pron();
                                // Copies every pronunciation key and value pair as given, so the
                                // Pron holds one value per key in the reply.
                                Iterator<String> it = prons.keys();
                                while (it.hasNext()) {
                                    String key = it.next();
                                    pron.addValue(key, prons.getString(key));
                                }
                                dictionaryWord.setPron(pron);
                            }
                            // An entry must have an "explanations" array; each element is kept in
                            // order as a string.
                            JSONArray explanationsArray = dictionaryObj.getJSONArray("explanations");
                            List<String> explainations = new ArrayList<>();
                            for (int i = 0; i < explanationsArray.length(); i++) {
                                explainations.add(explanationsArray.getString(i));
                            }
                            dictionaryWord.setExplainations(explainations);
                            dictWords.setDictionaryWord(dictionaryWord);
                        }

                        // The entry is assumed present, then cleared if DictWords reports that
                        // both its wiki part and its dictionary part hold no value.
                        textWords.setContainDict(true);
                        if (dictWords.isWikiNoValue() && dictWords.isDictionaryWordNoValue()) {
                            textWords.setContainDict(false);
                        }
                        textWords.setDictWords(dictWords);


                    } else {
                        textWords.setContainDict(false);
                    }

                    EvvaBex evvaBex = EvvaBex.getInstance();
                    // Unlike the outer callback, this path also queues speech in the "voice"
                    // scene, following the voice mute flag there.
                    if (evvaBex.getTransScene().equalsIgnoreCase("text") && !evvaBex.isTextTransMuteMode()) {
                        //翻译为文本，且不是静音模式，就播放文字发音
                        EvvaBex.getInstance().getSpeakQueue().offer(new SpeakText(textWords.getTranslation(), textWords.getTargetlanguage()));
                    }
                    if (evvaBex.getTransScene().equalsIgnoreCase("voice") && !evvaBex.isVoiceTransMuteMode()) {
                        //语音翻译场景，且不是静音模式，就播放文字发音
                        EvvaBex.getInstance().getSpeakQueue().offer(new SpeakText(textWords.getTranslation(), textWords.getTargetlanguage()));
                    }
                    if (EvvaBex.getInstance().getInterpreterListener() != null) {
                        EvvaBex.getInstance().getInterpreterListener().onTextTransResult(textWords);
                    }
                } else {
                    // An rc of 1 delivers the translation without dictionary data and without
                    // queuing speech.
                    textWords.setContainDict(false);
                    if (EvvaBex.getInstance().getInterpreterListener() != null) {
                        EvvaBex.getInstance().getInterpreterListener().onTextTransResult(textWords);
                    }
                }
            } catch (JSONException e) {
                // Parse failures still deliver the translation, and queue speech whatever the
                // scene or mute mode; any exception here, such as a missing listener, is
                // swallowed.
                try {
                    textWords.setContainDict(false);
                    EvvaBex.getInstance().getSpeakQueue().offer(new SpeakText(textWords.getTranslation(), textWords.getTargetlanguage()));
                    EvvaBex.getInstance().getInterpreterListener().onTextTransResult(textWords);
                } catch (Exception ignored) {
                }

            }

        }
    }
}
