/*
 * Keeps the state behind a voice recognition tip banner and the running recognized text, and
 * publishes both as LiveData for the UI to observe. Callers pick a tip type with setTipType, and
 * refreshTips turns that type into a two-line text, a colour and a visibility. onWindowShown loads
 * the tip lines from string resources, then starts translation requests whose callbacks replace or
 * complete those lines and call refreshTips again. Recognition results go through
 * onRecognitionResult, which builds up committed text and shows partial text on top of it, unless
 * the flag set by setPaused is true. The tip fields and the committed text are plain fields shared
 * by caller code and the translation callbacks, so a refresh shows whatever values have arrived so
 * far.
 */
package app.translate;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.evvabex.activity.R;
import com.evvabex.activity.interpreter.entity.CaiyunxiaoyiReceive;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.interpreter.translator.Translator;
import com.evvabex.activity.model.CLanguage;
import com.evvabex.activity.utils.LanguageManager;
import com.evvabex.activity.utils.ResourceUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音识别（自动/按住放开/连续）Tips逻辑的ViewModel
 */
public final class VoiceTipsViewModel extends ViewModel {
    /**
     * Banner text. showTip posts to it, and onWindowShown sets it directly once with only the
     * first start line.
     */
    private final MutableLiveData<String> _tipTextLive = new MutableLiveData<>();
    /**
     * Receives colour values already resolved in the constructor (tipColor, alertColor,
     * titleColor), not resource ids, even though showTip names its parameter colorRes.
     */
    private final MutableLiveData<Integer> _tipColorLive = new MutableLiveData<>();
    /**
     * What the user sees as recognized text: the committed text, plus the current partial result
     * while one is in progress.
     */
    private final MutableLiveData<String> _recognizedTextLive = new MutableLiveData<>();
    /**
     * Holds a View visibility constant. Only refreshTips posts it, so tip types that skip the post
     * leave the previous visibility in place.
     */
    private final MutableLiveData<Integer> _tipVisibleLive = new MutableLiveData<>();
    /**
     * Null until the first setPaused call. onRecognitionResult uses Boolean.TRUE.equals, so null
     * counts as not paused.
     */
    private final MutableLiveData<Boolean> _pausedState = new MutableLiveData<>();

    /**
     * Read only by refreshTips. It starts at the start-recognition type, so a refresh before any
     * setTipType shows the start lines hidden.
     */
    private TipType _tipType = TipType.TIPS_START_VOICE_RECOGNITION;
    /**
     * Committed text. Each non-partial result appends to it with no separator, and
     * clearRecognizedText or setRecognizedText replaces it.
     */
    private String _recognizedText = "";

    /**
     * Each tip is a pair of lines that refreshTips joins with "\n". The *1 field holds the
     * resource text or its translation into the first language, and the *2 field holds the
     * translation into the second language. All are empty until onWindowShown runs. For example,
     * startTip1 = "A" with startTip2 still "" shows "A\n", a first line followed by a blank one.
     */
    private String startTip1 = "";
    private String startTip2 = "";
    private String autoTip1 = "";
    private String autoTip2 = "";
    private String singleTip1 = "";
    private String singleTip2 = "";
    private String releaseTip1 = "";
    private String releaseTip2 = "";
    private String listening1Line1 = "";
    private String listening1Line2 = "";
    private String listening2Line1 = "";
    private String listening2Line2 = "";
    private String cancel1Line1 = "";
    private String cancel1Line2 = "";
    private String cancel2Line1 = "";
    private String cancel2Line2 = "";

    private Context context;
    /**
     * All three colours are resolved once in the constructor, so later resource or theme changes
     * do not reach tips posted by this instance.
     */
    private final int tipColor;
    private final int alertColor;
    private final int titleColor;

    /**
     * Colours are resolved once from the given context. The context is kept for getString calls in
     * refreshTips and onWindowShown, so its language resources at that point decide the tip texts.
     */
    public VoiceTipsViewModel(Context activity) {
        this.context = activity;
        this.tipColor = ResourceUtils.resolveColor(activity, R.color.web_ai_model_description);
        // Parsed from a fixed hex string rather than a resource, so unlike the other two colours
        // it has no theme-specific variant. refreshTips uses it only for the release-cancel tip.
        this.alertColor = Color.parseColor("#FF4754");
        this.titleColor = ResourceUtils.resolveColor(context, R.color.web_style_title_green);
    }

    /**
     * Text and colour are posted as two separate LiveData updates. postValue keeps only the latest
     * pending value, so several quick calls before the main thread runs deliver just the last text
     * and the last colour.
     */
    private void showTip(String text, int colorRes) {
        _tipTextLive.postValue(text);
        _tipColorLive.postValue(colorRes);
    }

    /**
     * Maps _tipType to the posted text, colour and visibility, checking one type after another and
     * returning on the first match. A type that matches no branch posts nothing, and the banner
     * keeps its previous state.
     */
    private void refreshTips() {
        // Reads the string resource on every refresh instead of a cached field. This branch posts
        // no visibility, so if the previous type hid the tip it stays hidden.
        if (_tipType == TipType.TIPS_TRANSLATING_SPEAK_LATER) {
            showTip(context.getString(R.string.translating_speak_later), tipColor);
            return;
        }

        // Text and colour are still posted even though the tip is hidden. INVISIBLE keeps the
        // view's layout space, so the layout does not shift when the tip reappears.
        if (_tipType == TipType.TIPS_START_VOICE_RECOGNITION) {
            showTip(startTip1 + "\n" + startTip2, titleColor);
            _tipVisibleLive.postValue(View.INVISIBLE);
            return;
        }

        // The single-recognition and continuous-recognition variants for language 1 show the same
        // listening lines with the same colour. They differ only in the type value the caller
        // keeps.
        if (_tipType == TipType.TIPS_SINGLE_VOICE_RECOGNITION_LANGUAGE1) {
            showTip(listening1Line1 + "\n" + listening1Line2, tipColor);
            _tipVisibleLive.postValue(View.VISIBLE);
            return;
        }

        if (_tipType == TipType.TIPS_SINGLE_VOICE_RECOGNITION_LANGUAGE2) {
            showTip(listening2Line1 + "\n" + listening2Line2, tipColor);
            _tipVisibleLive.postValue(View.VISIBLE);
            return;
        }

        // Auto mode shows autoTip1 over autoTip2. In the non-zh path of onWindowShown, both lines
        // are replaced by translations.
        if (_tipType == TipType.TIPS_AUTO_VOICE_RECOGNITION) {
            showTip(autoTip1 + "\n" + autoTip2, tipColor);
            _tipVisibleLive.postValue(View.VISIBLE);
            return;
        }

        // singleTip2 and the non-zh singleTip1 get their translated values without a refreshTips
        // call. A new value shows here only on the next refresh caused by setTipType or by another
        // callback.
        if (_tipType == TipType.TIPS_SINGLE_VOICE_RECOGNITION) {
            showTip(singleTip1 + "\n" + singleTip2, tipColor);
            _tipVisibleLive.postValue(View.VISIBLE);
            return;
        }

        // The only branch that uses alertColor. Its visibility is posted before the text, but each
        // value reaches observers through its own LiveData either way.
        if (_tipType == TipType.TIPS_RELEASE_CANCEL_SEND) {
            _tipVisibleLive.postValue(View.VISIBLE);
            showTip(releaseTip1 + "\n" + releaseTip2, alertColor);
            return;
        }

        // Shares the listening1 lines with the single-recognition language 1 branch above.
        if (_tipType == TipType.TIPS_CONTINUOUS_VOICE_RECOGNITION_LANGUAGE1) {
            showTip(listening1Line1 + "\n" + listening1Line2, tipColor);
            _tipVisibleLive.postValue(View.VISIBLE);
            return;
        }

        if (_tipType == TipType.TIPS_CONTINUOUS_VOICE_RECOGNITION_LANGUAGE2) {
            showTip(listening2Line1 + "\n" + listening2Line2, tipColor);
            _tipVisibleLive.postValue(View.VISIBLE);
            return;
        }

        if (_tipType == TipType.TIPS_CONTINUOUS_VOICE_RECOGNITION_LANGUAGE2) {
            showTip(listening2Line1 + "\n" + listening2Line2, tipColor);
            _tipVisibleLive.postValue(View.VISIBLE);
            return;
        }

        // Shows the same lines as the start type, but with the tip visible.
        if (_tipType == TipType.TIPS_TRANSLATION) {
            showTip(startTip1 + "\n" + startTip2, titleColor);
            _tipVisibleLive.postValue(View.VISIBLE);
            return;
        }
    }

    /**
     * 处理语音识别结果，暂停时忽略。
     * @param receive 包含识别状态和文本的对象。
     */
    public void onRecognitionResult(CaiyunxiaoyiReceive receive) {
        // While paused, every result is dropped, final ones included, so words spoken during a
        // pause never reach the committed text.
        if (Boolean.TRUE.equals(_pausedState.getValue()))
            return;

        // TextUtils.equals treats a null status as unequal to "recognizing", so a null status is
        // handled as a final result. A partial result is shown on top of the committed text
        // without being stored. For example, committed "Hi " plus partial "th" shows "Hi th", and
        // the next partial replaces "th".
        if (TextUtils.equals(receive.getStatus(), "recognizing")) {
            _recognizedTextLive.postValue(_recognizedText + receive.getText());
        } else {
            // A final result is appended to the committed text, and null text counts as empty.
            // Continuing the example, a final "there" turns "Hi " into "Hi there", and that whole
            // string is posted.
            String text = receive.getText();
            _recognizedText += text != null ? text : "";
            _recognizedTextLive.postValue(_recognizedText);
        }
    }

    /**
     * Replaces the committed text, so the results that follow append to this value instead of the
     * previous one.
     */
    public void setRecognizedText(String text) {
        _recognizedText = text;
        _recognizedTextLive.postValue(text);
    }

    /**
     * Refreshes right away. Setting the same type again posts the same tip again, which also picks
     * up any lines that have changed since.
     */
    public void setTipType(TipType type) {
        this._tipType = type;
        refreshTips();
    }

    /**
     * Passes the language code, or "" when the language or its code is null, to the engine
     * singleton together with languageId unchanged and the constant 1.
     */
    public void updateRecognitionLanguage(CLanguage language1, int languageId) {
        EvvaBex.getInstance().updateLanguageMode(language1 != null && language1.getLanguage_code() != null ? language1.getLanguage_code() : "", languageId, 1);
    }

    /**
     * Posting "" clears what observers show. The next partial result is then shown alone.
     */
    public void clearRecognizedText() {
        _recognizedText = "";
        _recognizedTextLive.postValue("");
    }

    /**
     * The getters return the mutable holders typed as LiveData, so outside code can observe but
     * has no post or set methods on the returned type.
     */
    public LiveData<Boolean> getPausedState() {
        return _pausedState;
    }

    public LiveData<String> getRecognizedTextLive() {
        return _recognizedTextLive;
    }

    public LiveData<Integer> getTipVisibleLive() {
        return _tipVisibleLive;
    }

    public LiveData<Integer> getTipColorLive() {
        return _tipColorLive;
    }

    public LiveData<String> getTipTextLive() {
        return _tipTextLive;
    }


    /**
     * 读取提示文本，并按两种语言异步翻译后刷新提示。
     */
    public void onWindowShown() throws JSONException {
        // The two language codes decide which requests run below. The code compares them with "zh"
        // through "zh".equals, so a null code goes to the non-zh path.
        String firstLang = LanguageManager.COMPANION.getInstance().getLanguageMode1().getLanguage_code();
        String secondLang = LanguageManager.COMPANION.getInstance().getLanguageMode2().getLanguage_code();
        // The *1 fields are loaded from resources first. The non-zh paths below send them with
        // source_lang "zh".
        startTip1 = context.getString(R.string.start_voice_toast);
        autoTip1    = context.getString(R.string.auto_voice_toast);
        singleTip1  = context.getString(R.string.auto_single_voice_toast);
        releaseTip1 = context.getString(R.string.release_cancel_send);
        // The placeholder in please_say_listening is filled with the language's display name.
        // cancel1Line1 and cancel2Line1 are built the same way from please_say_up_cancel.
        listening1Line1 = String.format(context.getString(R.string.please_say_listening),LanguageManager.COMPANION.getInstance().getLanguageMode1().getLanguage_name());
        listening2Line1 = String.format(context.getString(R.string.please_say_listening),LanguageManager.COMPANION.getInstance().getLanguageMode2().getLanguage_name());
        cancel1Line1  = String.format(context.getString(R.string.please_say_up_cancel),LanguageManager.COMPANION.getInstance().getLanguageMode1().getLanguage_name());
        cancel2Line1  = String.format(context.getString(R.string.please_say_up_cancel),LanguageManager.COMPANION.getInstance().getLanguageMode2().getLanguage_name());

        // Uses setValue, which LiveData allows only on the main thread, unlike the postValue calls
        // elsewhere. It shows only the first start line, and posts no colour or visibility.
        _tipTextLive.setValue(startTip1);
        // First language is zh. The resource lines stay as the *1 fields, and each is translated
        // from the first language into the second, with the result stored in the matching *2
        // field. Eight requests are started here, one per tip line.
        if ("zh".equals(firstLang)) {
            // One params object is shared by all eight requests in this branch. Only mode,
            // source_lang and target_lang are set.
            JSONObject params = new JSONObject();
            params.put("mode", "mix");
            params.put("source_lang", firstLang);
            params.put("target_lang", secondLang);
            // Starts an asynchronous translation of startTip1. The callback below stores the
            // result in startTip2.
            Translator.getInstance().translate(startTip1, params, false, "", "", false, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }
                @Override
                public void onResponse(Call call, Response response) {
                    String resultCode;
                    String autoTipMix;
                    try {
                        // A null body or an unreadable body throws inside the try block and is
                        // absorbed by the catch, leaving the field unchanged.
                        resultCode = response.body().string();
                        JSONObject target = new JSONObject(resultCode);
                        // The "target" value can be a JSON array or a single value. An array's
                        // items are joined with one space between them, for example ["a","b","c"]
                        // becomes "a b c". A response with no "target" key throws a JSONException
                        // and ends in the catch.
                        if (target.get("target") instanceof JSONArray) {
                            JSONArray array = target.getJSONArray("target");
                            autoTipMix = "";
                            for (int i = 0; i < array.length(); i++) {
                                if (i != 0) {
                                    autoTipMix += " ";
                                }
                                autoTipMix += array.getString(i);
                            }
                        } else autoTipMix = target.getString("target");
                        // Stores the second start line, then refreshes so the banner picks it up
                        // at once when the current type is start or translation.
                        startTip2 = autoTipMix ;
                        refreshTips();
                    }catch (Exception exception) {
                        return; // 翻译错误
                    }
                }
            });

            Translator.getInstance().translate(autoTip1, params, false, "", "", false, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }
                @Override
                public void onResponse(Call call, Response response) {
                    String resultCode;
                    String autoTipMix;
                    try {
                        resultCode = response.body().string();
                        JSONObject target = new JSONObject(resultCode);
                        if (target.get("target") instanceof JSONArray) {
                            JSONArray array = target.getJSONArray("target");
                            autoTipMix = "";
                            for (int i = 0; i < array.length(); i++) {
                                if (i != 0) {
                                    autoTipMix += " ";
                                }
                                autoTipMix += array.getString(i);
                            }
                        } else autoTipMix = target.getString("target");
                        // Fills the second line of the auto-mode tip, then refreshes.
                        autoTip2 = autoTipMix ;
                        refreshTips();
                    }catch (Exception exception) {
                        return; // 翻译错误
                    }
                }
            });

            Translator.getInstance().translate(releaseTip1, params, false, "", "", false, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }
                @Override
                public void onResponse(Call call, Response response) {
                    String resultCode;
                    String autoTipMix;
                    try {
                        resultCode = response.body().string();
                        JSONObject target = new JSONObject(resultCode);
                        if (target.get("target") instanceof JSONArray) {
                            JSONArray array = target.getJSONArray("target");
                            autoTipMix = "";
                            for (int i = 0; i < array.length(); i++) {
                                if (i != 0) {
                                    autoTipMix += " ";
                                }
                                autoTipMix += array.getString(i);
                            }
                        } else autoTipMix = target.getString("target");
                        // Fills the second line of the release-cancel tip, shown in alertColor.
                        releaseTip2 = autoTipMix ;
                        refreshTips();
                    }catch (Exception exception) {
                        return; // 翻译错误
                    }
                }
            });
            Translator.getInstance().translate(listening1Line1, params, false, "", "", false, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }
                @Override
                public void onResponse(Call call, Response response) {
                    String resultCode;
                    String autoTipMix;
                    try {
                        resultCode = response.body().string();
                        JSONObject target = new JSONObject(resultCode);
                        if (target.get("target") instanceof JSONArray) {
                            JSONArray array = target.getJSONArray("target");
                            autoTipMix = "";
                            for (int i = 0; i < array.length(); i++) {
                                if (i != 0) {
                                    autoTipMix += " ";
                                }
                                autoTipMix += array.getString(i);
                            }
                        } else autoTipMix = target.getString("target");
                        // Fills the second listening line for language 1, used by both single and
                        // continuous language 1 tips.
                        listening1Line2 = autoTipMix ;
                        refreshTips();
                    }catch (Exception exception) {
                        return; // 翻译错误
                    }
                }
            });

            Translator.getInstance().translate(listening2Line1, params, false, "", "", false, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }
                @Override
                public void onResponse(Call call, Response response) {
                    String resultCode;
                    String autoTipMix;
                    try {
                        resultCode = response.body().string();
                        JSONObject target = new JSONObject(resultCode);
                        if (target.get("target") instanceof JSONArray) {
                            JSONArray array = target.getJSONArray("target");
                            autoTipMix = "";
                            for (int i = 0; i < array.length(); i++) {
                                if (i != 0) {
                                    autoTipMix += " ";
                                }
                                autoTipMix += array.getString(i);
                            }
                        } else autoTipMix = target.getString("target");
                        // Fills the second listening line for language 2.
                        listening2Line2 = autoTipMix ;
                        refreshTips();
                    }catch (Exception exception) {
                        return; // 翻译错误
                    }
                }
            });

            Translator.getInstance().translate(cancel1Line1, params, false, "", "", false, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }
                @Override
                public void onResponse(Call call, Response response) {
                    String resultCode;
                    String autoTipMix;
                    try {
                        resultCode = response.body().string();
                        JSONObject target = new JSONObject(resultCode);
                        if (target.get("target") instanceof JSONArray) {
                            JSONArray array = target.getJSONArray("target");
                            autoTipMix = "";
                            for (int i = 0; i < array.length(); i++) {
                                if (i != 0) {
                                    autoTipMix += " ";
                                }
                                autoTipMix += array.getString(i);
                            }
                        } else autoTipMix = target.getString("target");
                        cancel1Line2 = autoTipMix ;
                    }catch (Exception exception) {
                        return; // 翻译错误
                    }
                }
            });

            Translator.getInstance().translate(cancel2Line1, params, false, "", "", false, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }
                @Override
                public void onResponse(Call call, Response response) {
                    String resultCode;
                    String autoTipMix;
                    try {
                        resultCode = response.body().string();
                        JSONObject target = new JSONObject(resultCode);
                        if (target.get("target") instanceof JSONArray) {
                            JSONArray array = target.getJSONArray("target");
                            autoTipMix = "";
                            for (int i = 0; i < array.length(); i++) {
                                if (i != 0) {
                                    autoTipMix += " ";
                                }
                                autoTipMix += array.getString(i);
                            }
                        } else autoTipMix = target.getString("target");
                        cancel2Line2 = autoTipMix ;
                    }catch (Exception exception) {
                        return; // 翻译错误
                    }
                }
            });

            Translator.getInstance().translate(singleTip1, params, false, "", "", false, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }
                @Override
                public void onResponse(Call call, Response response) {
                    String resultCode;
                    String autoTipMix;
                    try {
                        resultCode = response.body().string();
                        JSONObject target = new JSONObject(resultCode);
                        if (target.get("target") instanceof JSONArray) {
                            JSONArray array = target.getJSONArray("target");
                            autoTipMix = "";
                            for (int i = 0; i < array.length(); i++) {
                                if (i != 0) {
                                    autoTipMix += " ";
                                }
                                autoTipMix += array.getString(i);
                            }
                        } else autoTipMix = target.getString("target");
                        // Stored without a refresh, so the single-recognition tip shows this line
                        // only after the next refreshTips call.
                        singleTip2 = autoTipMix ;
                    }catch (Exception exception) {
                        return; // 翻译错误
                    }
                }
            });
            // Returning here keeps the zh-source requests below from also running when the first
            // language is zh.
            return;
        }
        // Any other first language: each resource line is translated from zh into the first
        // language, and the callbacks overwrite the *1 fields themselves. The request text is read
        // when each translate call is made, so a callback that overwrites a field does not change
        // a request already started.
        JSONObject params = new JSONObject();
        params.put("mode", "mix");
        params.put("source_lang", "zh");
        params.put("target_lang", firstLang);
        Translator.getInstance().translate(startTip1, params, false, "", "", false, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }
            @Override
            public void onResponse(Call call, Response response) {
                String resultCode;
                String autoTipMix;
                try {
                    resultCode = response.body().string();
                    JSONObject target = new JSONObject(resultCode);
                    if (target.get("target") instanceof JSONArray) {
                        JSONArray array = target.getJSONArray("target");
                        autoTipMix = "";
                        for (int i = 0; i < array.length(); i++) {
                            if (i != 0) {
                                autoTipMix += " ";
                            }
                            autoTipMix += array.getString(i);
                        }
                    } else autoTipMix = target.getString("target");
                    // Replaces the first start line with its first-language translation. The first
                    // line set earlier through setValue stays shown until this refresh posts the
                    // new text.
                    startTip1 = autoTipMix ;
                    refreshTips();
                }catch (Exception exception) {
                    return; // 翻译错误
                }
            }
        });

        Translator.getInstance().translate(autoTip1, params, false, "", "", false, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }
            @Override
            public void onResponse(Call call, Response response) {
                String resultCode;
                String autoTipMix;
                try {
                    resultCode = response.body().string();
                    JSONObject target = new JSONObject(resultCode);
                    if (target.get("target") instanceof JSONArray) {
                        JSONArray array = target.getJSONArray("target");
                        autoTipMix = "";
                        for (int i = 0; i < array.length(); i++) {
                            if (i != 0) {
                                autoTipMix += " ";
                            }
                            autoTipMix += array.getString(i);
                        }
                    } else autoTipMix = target.getString("target");
                    // Replaces autoTip1 with its translation and refreshes.
                    autoTip1 = autoTipMix ;
                    refreshTips();
                }catch (Exception exception) {
                    return; // 翻译错误
                }
            }
        });

        Translator.getInstance().translate(releaseTip1, params, false, "", "", false, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }
            @Override
            public void onResponse(Call call, Response response) {
                String resultCode;
                String autoTipMix;
                try {
                    resultCode = response.body().string();
                    JSONObject target = new JSONObject(resultCode);
                    if (target.get("target") instanceof JSONArray) {
                        JSONArray array = target.getJSONArray("target");
                        autoTipMix = "";
                        for (int i = 0; i < array.length(); i++) {
                            if (i != 0) {
                                autoTipMix += " ";
                            }
                            autoTipMix += array.getString(i);
                        }
                    } else autoTipMix = target.getString("target");
                    // Replaces releaseTip1 with its translation and refreshes.
                    releaseTip1 = autoTipMix ;
                    refreshTips();
                }catch (Exception exception) {
                    return; // 翻译错误
                }
            }
        });

        Translator.getInstance().translate(listening1Line1, params, false, "", "", false, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }
            @Override
            public void onResponse(Call call, Response response) {
                String resultCode;
                String autoTipMix;
                try {
                    resultCode = response.body().string();
                    JSONObject target = new JSONObject(resultCode);
                    if (target.get("target") instanceof JSONArray) {
                        JSONArray array = target.getJSONArray("target");
                        autoTipMix = "";
                        for (int i = 0; i < array.length(); i++) {
                            if (i != 0) {
                                autoTipMix += " ";
                            }
                            autoTipMix += array.getString(i);
                        }
                    } else autoTipMix = target.getString("target");
                    // Replaces the first listening line for language 1.
                    listening1Line1 = autoTipMix ;
                    refreshTips();
                }catch (Exception exception) {
                    return; // 翻译错误
                }
            }
        });

        Translator.getInstance().translate(listening2Line1, params, false, "", "", false, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }
            @Override
            public void onResponse(Call call, Response response) {
                String resultCode;
                String autoTipMix;
                try {
                    resultCode = response.body().string();
                    JSONObject target = new JSONObject(resultCode);
                    if (target.get("target") instanceof JSONArray) {
                        JSONArray array = target.getJSONArray("target");
                        autoTipMix = "";
                        for (int i = 0; i < array.length(); i++) {
                            if (i != 0) {
                                autoTipMix += " ";
                            }
                            autoTipMix += array.getString(i);
                        }
                    } else autoTipMix = target.getString("target");
                    // Replaces the first listening line for language 2.
                    listening2Line1 = autoTipMix ;
                    refreshTips();
                }catch (Exception exception) {
                    return; // 翻译错误
                }
            }
        });

        Translator.getInstance().translate(cancel1Line1, params, false, "", "", false, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }
            @Override
            public void onResponse(Call call, Response response) {
                String resultCode;
                String autoTipMix;
                try {
                    resultCode = response.body().string();
                    JSONObject target = new JSONObject(resultCode);
                    if (target.get("target") instanceof JSONArray) {
                        JSONArray array = target.getJSONArray("target");
                        autoTipMix = "";
                        for (int i = 0; i < array.length(); i++) {
                            if (i != 0) {
                                autoTipMix += " ";
                            }
                            autoTipMix += array.getString(i);
                        }
                    } else autoTipMix = target.getString("target");
                    cancel1Line1 = autoTipMix ;
                }catch (Exception exception) {
                    return; // 翻译错误
                }
            }
        });

        Translator.getInstance().translate(cancel2Line1, params, false, "", "", false, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }
            @Override
            public void onResponse(Call call, Response response) {
                String resultCode;
                String autoTipMix;
                try {
                    resultCode = response.body().string();
                    JSONObject target = new JSONObject(resultCode);
                    if (target.get("target") instanceof JSONArray) {
                        JSONArray array = target.getJSONArray("target");
                        autoTipMix = "";
                        for (int i = 0; i < array.length(); i++) {
                            if (i != 0) {
                                autoTipMix += " ";
                            }
                            autoTipMix += array.getString(i);
                        }
                    } else autoTipMix = target.getString("target");
                    cancel1Line1 = autoTipMix ;
                }catch (Exception exception) {
                    return; // 翻译错误
                }
            }
        });

        Translator.getInstance().translate(singleTip1, params, false, "", "", false, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }
            @Override
            public void onResponse(Call call, Response response) {
                String resultCode;
                String autoTipMix;
                try {
                    resultCode = response.body().string();
                    JSONObject target = new JSONObject(resultCode);
                    if (target.get("target") instanceof JSONArray) {
                        JSONArray array = target.getJSONArray("target");
                        autoTipMix = "";
                        for (int i = 0; i < array.length(); i++) {
                            if (i != 0) {
                                autoTipMix += " ";
                            }
                            autoTipMix += array.getString(i);
                        }
                    } else autoTipMix = target.getString("target");
                    // Replaces singleTip1 with no refresh. The single-recognition tip keeps the
                    // older text until the next refreshTips call.
                    singleTip1 = autoTipMix ;
                }catch (Exception exception) {
                    return; // 翻译错误
                }
            }
        });
        // The second lines are filled only when the second language is not zh. If it is zh, the *2
        // fields keep their earlier values, "" on a first run, and each tip shows its first line
        // over a blank line.
        if (!"zh".equals(secondLang)) {
            // A separate params object with the second language as target. The zh source is the
            // same as in the first-language requests above.
            JSONObject param = new JSONObject();
            param.put("mode", "mix");
            param.put("source_lang", "zh");
            param.put("target_lang", secondLang);
            // These requests read the *1 fields at call time. Each field still holds its resource
            // text unless a first-language callback above has already overwritten it, in which
            // case the translated text is sent with source_lang "zh".
            Translator.getInstance().translate(startTip1, param, false, "", "", false, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }
                @Override
                public void onResponse(Call call, Response response) {
                    String resultCode;
                    String autoTipMix;
                    try {
                        resultCode = response.body().string();
                        JSONObject target = new JSONObject(resultCode);
                        if (target.get("target") instanceof JSONArray) {
                            JSONArray array = target.getJSONArray("target");
                            autoTipMix = "";
                            for (int i = 0; i < array.length(); i++) {
                                if (i != 0) {
                                    autoTipMix += " ";
                                }
                                autoTipMix += array.getString(i);
                            }
                        } else autoTipMix = target.getString("target");
                        // Stores the second-language start line and refreshes.
                        startTip2 = autoTipMix ;
                        refreshTips();
                    }catch (Exception exception) {
                        return; // 翻译错误
                    }
                }
            });

            Translator.getInstance().translate(autoTip1, param, false, "", "", false, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }
                @Override
                public void onResponse(Call call, Response response) {
                    String resultCode;
                    String autoTipMix;
                    try {
                        resultCode = response.body().string();
                        JSONObject target = new JSONObject(resultCode);
                        if (target.get("target") instanceof JSONArray) {
                            JSONArray array = target.getJSONArray("target");
                            autoTipMix = "";
                            for (int i = 0; i < array.length(); i++) {
                                if (i != 0) {
                                    autoTipMix += " ";
                                }
                                autoTipMix += array.getString(i);
                            }
                        } else autoTipMix = target.getString("target");
                        // Stores the second-language auto line and refreshes.
                        autoTip2 = autoTipMix ;
                        refreshTips();
                    }catch (Exception exception) {
                        return; // 翻译错误
                    }
                }
            });

            Translator.getInstance().translate(releaseTip1, param, false, "", "", false, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }
                @Override
                public void onResponse(Call call, Response response) {
                    String resultCode;
                    String autoTipMix;
                    try {
                        resultCode = response.body().string();
                        JSONObject target = new JSONObject(resultCode);
                        if (target.get("target") instanceof JSONArray) {
                            JSONArray array = target.getJSONArray("target");
                            autoTipMix = "";
                            for (int i = 0; i < array.length(); i++) {
                                if (i != 0) {
                                    autoTipMix += " ";
                                }
                                autoTipMix += array.getString(i);
                            }
                        } else autoTipMix = target.getString("target");
                        // Stores the second-language release line and refreshes.
                        releaseTip2 = autoTipMix ;
                        refreshTips();
                    }catch (Exception exception) {
                        return; // 翻译错误
                    }
                }
            });

            Translator.getInstance().translate(listening1Line1, param, false, "", "", false, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }
                @Override
                public void onResponse(Call call, Response response) {
                    String resultCode;
                    String autoTipMix;
                    try {
                        resultCode = response.body().string();
                        JSONObject target = new JSONObject(resultCode);
                        if (target.get("target") instanceof JSONArray) {
                            JSONArray array = target.getJSONArray("target");
                            autoTipMix = "";
                            for (int i = 0; i < array.length(); i++) {
                                if (i != 0) {
                                    autoTipMix += " ";
                                }
                                autoTipMix += array.getString(i);
                            }
                        } else autoTipMix = target.getString("target");
                        // Stores the second-language listening line for language 1.
                        listening1Line2 = autoTipMix ;
                        refreshTips();
                    }catch (Exception exception) {
                        return; // 翻译错误
                    }
                }
            });

            Translator.getInstance().translate(listening2Line1, param, false, "", "", false, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }
                @Override
                public void onResponse(Call call, Response response) {
                    String resultCode;
                    String autoTipMix;
                    try {
                        resultCode = response.body().string();
                        JSONObject target = new JSONObject(resultCode);
                        if (target.get("target") instanceof JSONArray) {
                            JSONArray array = target.getJSONArray("target");
                            autoTipMix = "";
                            for (int i = 0; i < array.length(); i++) {
                                if (i != 0) {
                                    autoTipMix += " ";
                                }
                                autoTipMix += array.getString(i);
                            }
                        } else autoTipMix = target.getString("target");
                        // Stores the second-language listening line for language 2.
                        listening2Line2 = autoTipMix ;
                        refreshTips();
                    }catch (Exception exception) {
                        return; // 翻译错误
                    }
                }
            });

            Translator.getInstance().translate(cancel1Line1, param, false, "", "", false, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }
                @Override
                public void onResponse(Call call, Response response) {
                    String resultCode;
                    String autoTipMix;
                    try {
                        resultCode = response.body().string();
                        JSONObject target = new JSONObject(resultCode);
                        if (target.get("target") instanceof JSONArray) {
                            JSONArray array = target.getJSONArray("target");
                            autoTipMix = "";
                            for (int i = 0; i < array.length(); i++) {
                                if (i != 0) {
                                    autoTipMix += " ";
                                }
                                autoTipMix += array.getString(i);
                            }
                        } else autoTipMix = target.getString("target");
                        cancel1Line2 = autoTipMix ;
                    }catch (Exception exception) {
                        return; // 翻译错误
                    }
                }
            });

            Translator.getInstance().translate(cancel2Line1, param, false, "", "", false, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }
                @Override
                public void onResponse(Call call, Response response) {
                    String resultCode;
                    String autoTipMix;
                    try {
                        resultCode = response.body().string();
                        JSONObject target = new JSONObject(resultCode);
                        if (target.get("target") instanceof JSONArray) {
                            JSONArray array = target.getJSONArray("target");
                            autoTipMix = "";
                            for (int i = 0; i < array.length(); i++) {
                                if (i != 0) {
                                    autoTipMix += " ";
                                }
                                autoTipMix += array.getString(i);
                            }
                        } else autoTipMix = target.getString("target");
                        cancel2Line2 = autoTipMix ;
                    }catch (Exception exception) {
                        return; // 翻译错误
                    }
                }
            });

            Translator.getInstance().translate(singleTip1, param, false, "", "", false, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }
                @Override
                public void onResponse(Call call, Response response) {
                    String resultCode;
                    String autoTipMix;
                    try {
                        resultCode = response.body().string();
                        JSONObject target = new JSONObject(resultCode);
                        if (target.get("target") instanceof JSONArray) {
                            JSONArray array = target.getJSONArray("target");
                            autoTipMix = "";
                            for (int i = 0; i < array.length(); i++) {
                                if (i != 0) {
                                    autoTipMix += " ";
                                }
                                autoTipMix += array.getString(i);
                            }
                        } else autoTipMix = target.getString("target");
                        // Stored without a refresh, like singleTip1 above, so it appears on the
                        // next refreshTips call.
                        singleTip2 = autoTipMix ;
                    }catch (Exception exception) {
                        return; // 翻译错误
                    }
                }
            });
        }
    }

    /**
     * 设置暂停状态，暂停时忽略识别结果。
     * @param paused true 表示暂停，false 表示恢复。
     */
    public void setPaused(boolean paused) {
        // postValue can be called from any thread, but getValue returns the new flag only after
        // the main thread applies it. A result handled in between still uses the old flag.
        _pausedState.postValue(paused);
    }
}
