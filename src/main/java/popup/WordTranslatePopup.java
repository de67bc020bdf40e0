/*
 * Shows a bottom popup that translates a word or sentence taken from a click result, and lets the
 * user add it to or remove it from a wordbook. Constructing the popup parses the word and source
 * language from the click-result JSON and immediately starts translate(), so callers need no
 * further call to begin. A successful translation response stores the text, may fetch a dictionary
 * entry synchronously, and then posts showPopup() through the anchor view. showPopup() builds
 * either a dictionary layout or a plain sentence layout, depending on whether a dictionary entry
 * was obtained, and wires the read-aloud and wordbook buttons. Wordbook results come back through
 * WordBookCallback, which writes isAdded and newWordId through the static accessors and updates
 * the same button.
 */
package popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.R;
import com.evvabex.activity.activity.DictionaryActivity;
import com.evvabex.activity.interpreter.Listener.SynthesizerListener;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.interpreter.speaker.MicrosoftTtsSpeaker;
import com.evvabex.activity.interpreter.translator.Translator;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.model.AiModel;
import com.evvabex.activity.model.DictBean;
import com.evvabex.activity.model.Glossary;
import com.evvabex.activity.model.TranslationStyleModel;
import com.evvabex.activity.utils.AppUtils;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.GsonUtils;
import com.evvabex.activity.utils.LanguageManager;
import com.evvabex.activity.utils.StringUtils;
import com.evvabex.activity.utils.AppSession;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.DrawableTextView;
import com.evvabex.activity.view.ItemSpaceDecoration;
import com.evvabex.activity.view.WordBookAddButton;

import app.adapter.ExplanationAdapter;
import app.dictionary.WordbookManager;
import app.network.ApiClient;
import app.network.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each successful translation response posts one showPopup, which builds a new PopupWindow around
 * the single inflated content view.
 */
public final class WordTranslatePopup {
    private final Context context;
    private final View anchor;
    /**
     * Raw click-result JSON; besides word and language, wordbook taps read it again for text,
     * orig_url, id and a two-element offset array.
     */
    private final String clickResult;
    private View contentView;
    /**
     * Built on first use only, so the cast of context to Activity happens at the first wordbook
     * call rather than at construction.
     */
    private final Lazy<WordbookManager> wordBookManager;
    private final String word;
    /**
     * Starts empty but is overwritten in the constructor from the click result.
     */
    private String language = "";
    /**
     * Null unless the dictionary lookup returned a body; showPopup uses the dictionary layout only
     * when this is set.
     */
    private DictBean.DictionaryBean dictionary;
    private String translation;
    /**
     * Built in translate() as source + "2" + target, e.g. "en2zh"; passed to the wordbook and the
     * dictionary screen as the language pair.
     */
    private String translationType = "";
    private boolean isAdded;
    /**
     * Wordbook entry id, set from the dictionary reply or from wordbook callbacks and used to
     * remove the entry.
     */
    private String newWordId;

    public WordTranslatePopup(Context context, View anchor, String clickResult) {
        this.context = context;
        this.anchor = anchor;
        this.clickResult = clickResult;
        // Inflated without a parent because the view is handed to a PopupWindow as its content
        // later.
        this.contentView =
                LayoutInflater.from(context).inflate(R.layout.web_translate_window_layout, null);
        this.wordBookManager = LazyKt.lazy(() -> new WordbookManager(
                (Activity) this.context,
                new WordBookCallback(this)
        ));
        // The source language code read here is what translate() compares against the preferred
        // web languages.
        this.word = JsonUtils.parseString(clickResult, "word");
        this.language = JsonUtils.parseString(clickResult, "language");
        // Runs last so that word and language are already parsed; the network request therefore
        // starts as soon as the popup is created.
        translate();
    }

    /**
     * These static accessors give WordBookCallback and the response callback read and write access
     * to the popup's private state.
     */
    public static View getContentView(WordTranslatePopup popup) {
        return popup.contentView;
    }

    public static String getWord(WordTranslatePopup popup) {
        return popup.word;
    }

    public static String getTranslationType(WordTranslatePopup popup) {
        return popup.translationType;
    }

    public static boolean isAdded(WordTranslatePopup popup) {
        return popup.isAdded;
    }

    public static void setDictionary(WordTranslatePopup popup, DictBean.DictionaryBean dictionary) {
        popup.dictionary = dictionary;
    }

    public static void setTranslation(WordTranslatePopup popup, String translation) {
        popup.translation = translation;
    }

    public static void setAdded(WordTranslatePopup popup, boolean added) {
        popup.isAdded = added;
    }

    public static void setNewWordId(WordTranslatePopup popup, String newWordId) {
        popup.newWordId = newWordId;
    }

    /**
     * Used from the response callback; the show itself is posted to the UI thread.
     */
    public static void requestShowPopup(WordTranslatePopup popup) {
        popup.postShowPopup();
    }

    private WordbookManager getWordBookManager() {
        return wordBookManager.getValue();
    }

    /**
     * Sends one mixed-mode translation request; a network failure, or any exception while building
     * the request or handling the reply, ends without a popup.
     */
    public final void translate() {
        try {
            JSONObject params = new JSONObject();
            params.put("mode", "mix");
            params.put("source_lang", this.language);
            String targetLang =
                    LanguageManager.COMPANION.getInstance().getWebLanguage2().getLanguage_code();
            // When the source already is the preferred target language, translate into the other one
            if (TextUtils.equals(
                    this.language,
                    LanguageManager.COMPANION.getInstance().getWebLanguage2().getLanguage_code()
            )) {
                // Example: with web language 1 = en and web language 2 = zh, a zh word gets target
                // en and type zh2en, while an en word gets target zh and type en2zh.
                targetLang = LanguageManager.COMPANION.getInstance().getWebLanguage1()
                        .getLanguage_code();
            }
            params.put("target_lang", targetLang);
            // Set before the request goes out because the dictionary request and later wordbook
            // calls read it.
            translationType = this.language + "2" + targetLang;
            AiModel aiModel = AppSession.Companion.getInstance().getWebAiModel();
            String aiModelValue;
            // A missing model or model value is sent as an empty string, while missing glossaries
            // and style below are passed as null.
            if (aiModel == null || (aiModelValue = aiModel.getValue()) == null) {
                aiModelValue = "";
            }
            Glossary commonDict = AppSession.Companion.getInstance().getWebCommonDict();
            Glossary customDict = AppSession.Companion.getInstance().getWebCustomDict();
            TranslationStyleModel style = AppSession.Companion.getInstance().getWebStyle();
            // Model, glossaries and style come from the shared web settings in AppSession and are
            // read again on each call.
            Translator.getInstance()
                    .translate(
                            this.word, params,
                            aiModelValue,
                            commonDict != null ? commonDict.getNameRequest() : null,
                            customDict != null ? customDict.getNameRequest() : null,
                            style != null ? style.getSystem_prompt() : null,
                            new Callback() {
                                // Network failures are ignored, so no popup appears.
                                @Override
                                public void onFailure(Call call, IOException e) {
                                }

                                @Override
                                public void onResponse(Call call, Response response) {
                                    try {
                                        String responseBody = response.body().string();
                                        JSONObject responseData = new JSONObject(responseBody);
                                        String target;
                                        // The target may come back as an array of lines
                                        if (responseData.get("target") instanceof JSONArray) {
                                            JSONArray targetArray = responseData.getJSONArray("target");
                                            String temp = "";
                                            // Lines are joined with newlines, e.g. ["good","well"]
                                            // becomes good and well on two lines; an empty array
                                            // gives an empty string.
                                            for (int i = 0; i < targetArray.length(); i++) {
                                                if (i != 0) temp += "\n";
                                                temp += targetArray.getString(i);
                                            }
                                            target = temp;
                                        } else {
                                            target = responseData.getString("target");
                                        }
                                        // An empty target stops here and nothing is shown.
                                        if (!TextUtils.isEmpty(target)) {
                                            setTranslation(WordTranslatePopup.this, target);
                                            // Only an isdict value of "1" triggers the dictionary
                                            // lookup; any other value shows the sentence layout
                                            // straight away.
                                            if (TextUtils.equals(
                                                    "1",
                                                    JsonUtils.optString(responseData, "isdict")
                                            )) {
                                                JSONObject detailParams = new JSONObject();
                                                detailParams.put(
                                                        "source",
                                                        WordTranslatePopup.getWord(WordTranslatePopup.this)
                                                );
                                                detailParams.put(
                                                        "trans_type",
                                                        WordTranslatePopup.getTranslationType(WordTranslatePopup.this)
                                                );
                                                String deviceId =
                                                        SdkUtil.getDeviceId(EvvaBex.getInstance().getContext());
                                                detailParams.put("device_id", deviceId);
                                                // request_id joins the device id and the current
                                                // time in milliseconds, e.g. device abc at 1000
                                                // gives abc_1000.
                                                detailParams.put(
                                                        "request_id",
                                                        deviceId + "_" + System.currentTimeMillis()
                                                );
                                                detailParams.put("detailed", true);
                                                // The reply's new_word_id, read below, is what
                                                // showPopup later turns into the added state.
                                                detailParams.put("check_new_word", true);
                                                detailParams.put(
                                                        "user_id",
                                                        UserManager.getInstance().getUserId()
                                                );
                                                // Blocking call made on the thread that delivers
                                                // this callback, so the popup waits for both
                                                // requests before it is shown.
                                                String apiResponse =
                                                        ApiClient.getInstance()
                                                                .postJsonSync(
                                                                        UrlManager.Companion.getInstance().getApiVersionUrl() + "/dict",
                                                                        detailParams
                                                                );
                                                // An empty dictionary reply still shows the popup,
                                                // but with dictionary null it falls back to the
                                                // sentence layout; any exception here is caught
                                                // below and nothing is shown.
                                                if (!TextUtils.isEmpty(apiResponse)) {
                                                    DictBean dictData =
                                                            (DictBean) GsonUtils.fromJson(apiResponse, DictBean.class);
                                                    setDictionary(WordTranslatePopup.this, dictData.getDictionary());
                                                    setNewWordId(WordTranslatePopup.this, dictData.getNew_word_id());
                                                    requestShowPopup(WordTranslatePopup.this);
                                                } else {
                                                    requestShowPopup(WordTranslatePopup.this);
                                                }
                                            } else {
                                                requestShowPopup(WordTranslatePopup.this);
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            });
        } catch (Exception e) {
        }
    }

    /**
     * View.post runs showPopup on the UI thread, which its view and window calls need, since the
     * response may arrive on a background thread.
     */
    private void postShowPopup() {
        this.anchor.post(() -> showPopup());
    }

    private void showPopup() {
        try {
            // Full width, wrapping its content height, and focusable, so the back key can dismiss
            // it; outside taps are enabled just below.
            PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setAnimationStyle(R.style.popup_anim);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            ((TextView) contentView.findViewById(R.id.word)).setTypeface(
                    AppUtils.getAppTypeface(context)
            );
            // The dictionary layout needs an entry from the dictionary lookup; otherwise the raw
            // word and its translation are shown.
            if (dictionary != null) {
                ((TextView) contentView.findViewById(R.id.word)).setText(
                        dictionary.getEntry()
                );
                ((TextView) contentView.findViewById(R.id.word)).setVisibility(View.VISIBLE);
                // Each pronunciation row is filled and shown only when its phonetic text is
                // non-blank.
                if (dictionary.getProns() != null && !StringUtils.isBlank(dictionary.getProns().getEnus())) {
                    ((TextView) contentView.findViewById(R.id.ly_us_phonetic)).setText(
                            context.getString(R.string.american) + "  " + dictionary.getProns().getEnus()
                    );
                    ((TextView) contentView.findViewById(R.id.ly_us_phonetic)).setVisibility(View.VISIBLE);
                    ((ImageView) contentView.findViewById(R.id.iv_us_read)).setVisibility(View.VISIBLE);
                    ((ImageView) contentView.findViewById(R.id.iv_us_read)).setOnClickListener(view -> {
                        // A new speaker is made per tap, and its listener swaps this button's icon
                        // while speaking.
                        MicrosoftTtsSpeaker readUSWordSynthesizer = new MicrosoftTtsSpeaker(context);
                        readUSWordSynthesizer.requestEnUSSynthesize(
                                dictionary != null ? dictionary.getEntry() : null,
                                createSynthesizerListener((ImageView) contentView.findViewById(R.id.iv_us_read))
                        );
                        // Logged on each tap of the US button.
                        DataTrackingUtil.trackSimpleEvent("read_undline_words");
                    });
                }
                if (dictionary.getProns() != null && !StringUtils.isBlank(dictionary.getProns().getEn())) {
                    ((TextView) contentView.findViewById(R.id.ly_en_phonetic)).setText(
                            context.getString(R.string.english) + "  " + dictionary.getProns().getEn()
                    );
                    ((TextView) contentView.findViewById(R.id.ly_en_phonetic)).setVisibility(View.VISIBLE);
                    ((ImageView) contentView.findViewById(R.id.iv_en_read)).setVisibility(View.VISIBLE);
                    ((ImageView) contentView.findViewById(R.id.iv_en_read)).setOnClickListener(view -> {
                        MicrosoftTtsSpeaker readEnWordSynthesizer = new MicrosoftTtsSpeaker(context);
                        readEnWordSynthesizer.requestEnGbSynthesize(
                                dictionary != null ? dictionary.getEntry() : null,
                                createSynthesizerListener((ImageView) contentView.findViewById(R.id.iv_en_read))
                        );
                    });
                    // Unlike the US row, this event is logged once when the row is built, not on
                    // each tap.
                    DataTrackingUtil.trackSimpleEvent("read_undline_words");
                }
                if (dictionary.getRecite() != null && dictionary.getRecite()
                        .getLevel() != null && dictionary.getRecite().getLevel().size() > 0) {
                    // Each level gets a leading slash and the first one is then dropped, e.g. [A,
                    // B] gives "/A/B" and then "A/B"; the size check above keeps deleteCharAt(0)
                    // in range.
                    StringBuilder levelsBuffer = new StringBuilder();
                    for (String level : dictionary.getRecite().getLevel()) levelsBuffer.append("/")
                            .append(level);
                    levelsBuffer.deleteCharAt(0);
                    ((TextView) contentView.findViewById(R.id.tv_levels)).setText(
                            levelsBuffer.toString()
                    );
                    ((TextView) contentView.findViewById(R.id.tv_levels)).setVisibility(View.VISIBLE);
                }
                // Ordinary explanations come first, followed by professional ones, in one shared
                // list.
                List<DictBean.DictionaryBean.Explanations_ordinary> explanationsData = new ArrayList<>();
                if (dictionary.getExplanations_ordinary() != null) explanationsData.addAll(
                        dictionary.getExplanations_ordinary()
                );
                if (dictionary.getExplanations_professional() != null) {
                    // Professional parts of speech are bracketed in place on the beans, e.g. n.
                    // becomes [n.], so they stand out in the shared list.
                    for (DictBean.DictionaryBean.Explanations_ordinary explain : dictionary.getExplanations_professional())
                        explain.setPos("[" + explain.getPos() + "]");
                    explanationsData.addAll(dictionary.getExplanations_professional());
                }
                // The list is set up only when at least one explanation exists; orientation 1 is
                // RecyclerView's vertical.
                if (explanationsData.size() > 0) {
                    ((RecyclerView) contentView.findViewById(R.id.tv_explanations)).setLayoutManager(
                            new LinearLayoutManager(
                                    context,
                                    1,
                                    false
                            )
                    );
                    ((RecyclerView) contentView.findViewById(R.id.tv_explanations)).setHasFixedSize(
                            true
                    );
                    ((RecyclerView) contentView.findViewById(R.id.tv_explanations)).setNestedScrollingEnabled(
                            false
                    );
                    ((RecyclerView) contentView.findViewById(R.id.tv_explanations)).setAdapter(
                            new ExplanationAdapter(context, explanationsData)
                    );
                    ((RecyclerView) contentView.findViewById(R.id.tv_explanations)).addItemDecoration(
                            new ItemSpaceDecoration(10)
                    );
                    ((RecyclerView) contentView.findViewById(R.id.tv_explanations)).setVisibility(View.VISIBLE);
                }
                ((DrawableTextView) contentView.findViewById(R.id.more_dict)).setVisibility(View.VISIBLE);
                ((DrawableTextView) contentView.findViewById(R.id.more_dict)).setOnClickListener(
                        view -> DictionaryActivity.Companion.start(
                                context,
                                dictionary != null ? dictionary.getEntry() : null,
                                translationType
                        ));
                // In this layout the added state comes only from the dictionary reply's
                // new_word_id, so no separate wordbook check is made.
                isAdded = !TextUtils.isEmpty(newWordId);
                ((WordBookAddButton) contentView.findViewById(R.id.wordbook)).setIsAdded(isAdded);
                // user_type is free when there is no user info or no VIP, svip for an svip VIP,
                // and vip otherwise; the sentence branch applies the same rule.
                JSONObject extendedParams = new JSONObject();
                try {
                    extendedParams.put("underline_type", "word");
                    if (UserManager.getInstance().getUserInfo() == null || !UserManager.getInstance().getUserInfo().isVIP()) {
                        extendedParams.put("user_type", "free");
                    } else if (TextUtils.equals(UserManager.getInstance().getUserInfo().getVip_type(), "svip")) extendedParams.put(
                            "user_type",
                            "svip"
                    ); else extendedParams.put("user_type", "vip");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                DataTrackingUtil.trackEventObject("underline_translation", extendedParams);
            } else {
                ((TextView) contentView.findViewById(R.id.original_sentence)).setText(word);
                ((TextView) contentView.findViewById(R.id.translation_sentence)).setText(
                        translation
                );
                ((ScrollView) contentView.findViewById(R.id.original_scrollView)).setVisibility(
                        View.VISIBLE
                );
                ((ScrollView) contentView.findViewById(R.id.translation_scrollView)).setVisibility(
                        View.VISIBLE
                );
                ((ImageView) contentView.findViewById(R.id.sentence_read)).setVisibility(View.VISIBLE);
                // The sentence layout has no id from a dictionary reply, so it asks the wordbook
                // manager; WordBookCallback.onChecked is the hook that writes isAdded and
                // newWordId and updates the button.
                getWordBookManager().checkWordExists(word, translationType);
                ((ImageView) contentView.findViewById(R.id.sentence_read)).setOnClickListener(view -> {
                    // Speaks the original text in its source language; speaker errors are ignored
                    // and the tap is still tracked.
                    try {
                        MicrosoftTtsSpeaker readSentenceSynthesizer = new MicrosoftTtsSpeaker(context);
                        readSentenceSynthesizer.requestVoice(
                                word, language,
                                createSynthesizerListener((ImageView) contentView.findViewById(R.id.sentence_read))
                        );
                    } catch (Exception ignored) {
                    }
                    DataTrackingUtil.trackSimpleEvent("read_undline_sentences");
                });
                // Same user_type rule as the dictionary branch, tagged as a sentence.
                JSONObject extendedParams = new JSONObject();
                try {
                    extendedParams.put("underline_type", "sentence");
                    if (UserManager.getInstance().getUserInfo() != null && UserManager.getInstance().getUserInfo().isVIP()) {
                        if (TextUtils.equals(UserManager.getInstance().getUserInfo().getVip_type(), "svip")) extendedParams.put(
                                "user_type",
                                "svip"
                        ); else extendedParams.put("user_type", "vip");
                    } else extendedParams.put("user_type", "free");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                DataTrackingUtil.trackEventObject("underline_translation", extendedParams);
            }
            ((WordBookAddButton) contentView.findViewById(R.id.wordbook)).setOnClickListener(view -> {
                // The button is disabled before the request is made; nothing in this handler
                // re-enables it.
                try {
                    ((WordBookAddButton) contentView.findViewById(R.id.wordbook)).setEnabled(false);
                    // Reads isAdded and newWordId when tapped, so changes made by WordBookCallback
                    // after showing are honoured.
                    if (isAdded) {
                        getWordBookManager().removeWord(newWordId);
                    } else {
                        // Falls back to the raw word when there is no dictionary entry.
                        String entry = dictionary != null ? dictionary.getEntry() : word;
                        JSONObject clickResultObject = new JSONObject(clickResult);
                        String originalText = JsonUtils.optString(clickResultObject, "text");
                        // Without source text in the click result the word is added from the
                        // dictionary alone; otherwise its surrounding text, page and offsets are
                        // saved with it.
                        if (TextUtils.isEmpty(originalText)) {
                            getWordBookManager().addWordFromDict(entry, translationType);
                        } else {
                            // offset must hold at least two integers; a shorter array makes getInt
                            // throw, the catch below swallows it and nothing is added.
                            JSONArray offsetObject =
                                    JsonUtils.optArray(clickResultObject, "offset");
                            getWordBookManager().addWord(
                                    entry,
                                    translationType,
                                    originalText,
                                    JsonUtils.optString(clickResultObject, "orig_url"),
                                    JsonUtils.optString(clickResultObject, "id"),
                                    offsetObject.getInt(0),
                                    offsetObject.getInt(1)
                            );
                        }
                    }
                } catch (Exception ignored) {
                }
            });
            // Bottom gravity with zero offsets pins the full-width window to the bottom of the
            // anchor's window.
            popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * Callbacks are posted through the content view, so icon changes run on the UI thread
     * whichever thread the speaker reports on.
     */
    private SynthesizerListener createSynthesizerListener(ImageView readView) {
        return new SynthesizerListener() {
            @Override
            public void onCompleted() {
                getContentView(WordTranslatePopup.this).post(
                        () -> readView.setImageResource(R.drawable.icon_word_read)
                );
            }

            @Override
            public void onSpeakBegin() {
                getContentView(WordTranslatePopup.this).post(
                        () -> readView.setImageResource(R.drawable.icon_word_reading)
                );
            }
        };
    }
}
