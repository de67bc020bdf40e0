/*
 * Renders two sample sentences in the user's two chosen languages for a preview screen, with
 * optional furigana for Japanese, a font size setting and speech playback. translatePreviews sends
 * the sentences to Translator, and each response posts its text to one of four LiveData holders:
 * sentence 1 puts its source-language text in translation1 and its target-language text in
 * furigana1, and sentence 2 puts them in furigana2 and translation2. A Japanese result goes
 * through addFurigana, which keeps the plain text and asks for a furigana version that
 * FuriganaCallback stores as pending. updateFurigana swaps plain or furigana text into the
 * matching holders when kana display changes.
 */
package app.translate;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.evvabex.activity.R;
import com.evvabex.activity.interpreter.Listener.SynthesizerListener;
import com.evvabex.activity.interpreter.speaker.CommonSpeaker;
import com.evvabex.activity.interpreter.translator.MakeFuriganaCallback;
import com.evvabex.activity.interpreter.translator.Translator;
import com.evvabex.activity.utils.DialogueSetManager;
import com.evvabex.activity.utils.LanguageManager;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TranslationViewModel3 extends ViewModel {
    private Context appContext;
    /**
     * Set only by the Context constructor; the speak methods use it.
     */
    private CommonSpeaker commonSpeaker;
    /**
     * Plain Japanese text last passed to addFurigana for sentence 1, with the next field holding
     * sentence 2; updateFurigana restores these when kana display is off.
     */
    private String furiganaText1;
    private String furiganaText2;
    /**
     * Each LiveData here is created once in the no-argument constructor and referenced by two
     * fields, one that methods write and one that getters return, so both name the same object.
     */
    private final LiveData japaneseFlagData;
    /**
     * Set by translatePreviews to whether either language code is "ja".
     */
    private final MutableLiveData japaneseFlagLive;

    /**
     * Stores the furigana result and shows it in the preview when kana display is on.
     */
    public static final class FuriganaCallback implements MakeFuriganaCallback {
        /**
         * Picks the pending slot: true writes pendingText1 for sentence 1, and false writes
         * pendingText2 for sentence 2.
         */
        final boolean isFirst;
        final TranslationViewModel3 viewModel;
        /**
         * Holder that shows the furigana; addFurigana passes the holder the plain text was posted
         * to, so the furigana replaces that text on screen.
         */
        final MutableLiveData previewText;

        FuriganaCallback(boolean isFirst, TranslationViewModel3 viewModel, MutableLiveData previewText) {
            this.isFirst = isFirst;
            this.viewModel = viewModel;
            this.previewText = previewText;
        }

        /**
         * A failed request leaves the pending text as it was, so updateFurigana keeps the earlier
         * furigana, or does nothing if there is none.
         */
        @Override
        public void onFailure(Call call, Exception exception) {
        }

        @Override
        public void onResponse(Call call, final String response) {
            // The result is always stored, so turning kana display on later can show it without a
            // new request.
            if (isFirst) {
                viewModel.setPendingText1(response);
            } else {
                viewModel.setPendingText2(response);
            }
            // areEqual treats a null flag as not equal, so nothing is shown before the kana flag
            // is first set; postValue delivers on the main thread whatever thread this callback
            // runs on.
            if (Intrinsics.areEqual(viewModel.dialogueLive.getValue(), Boolean.TRUE)) {
                previewText.postValue(response);
            }
        }
    }

    /**
     * Kana display flag taken from DialogueSetManager; it stays null until loadDialogueState,
     * resetDialogue or setDialogueMode sets it.
     */
    private final MutableLiveData dialogueLive;
    private MutableLiveData furigana1Data;
    private final MutableLiveData furigana1Live;
    private MutableLiveData furigana2Data;
    private final MutableLiveData furigana2Live;
    private DialogueSetManager dialogueSetManager;
    private final LiveData dialogueData;
    /**
     * Furigana results from FuriganaCallback for sentences 1 and 2, null until the first result
     * arrives.
     */
    private String pendingText1;
    private String pendingText2;
    /**
     * Language codes read once when the view model is built, so later changes in LanguageManager
     * are not seen by this instance.
     */
    private String sourceLanguage;
    /**
     * Current font size index, kept in step with DialogueSetManager.
     */
    private final LiveData selectedIndexData;
    private final MutableLiveData selectedIndexLive;
    private String targetLanguage;
    private MutableLiveData translation1Data;
    private final MutableLiveData translation1Live;
    private MutableLiveData translation2Data;
    private final MutableLiveData translation2Live;
    /**
     * Sample sentences; they stay empty unless the Context constructor loads them from resources.
     */
    private String previewText1 = "";
    private String previewText2 = "";

    /**
     * Runs the no-argument constructor first so the languages and LiveData exist, then adds the
     * parts that need a Context. Only this constructor sets dialogueSetManager and commonSpeaker,
     * which the dialogue and speech methods use.
     */
    public TranslationViewModel3(Context context) {
        this();
        appContext = context;
        dialogueSetManager = DialogueSetManager.Companion.getInstance();
        previewText1 = context.getResources().getString(R.string.effect_preview_text);
        previewText2 = context.getResources().getString(R.string.effect_preview_text2);
        commonSpeaker = new CommonSpeaker(context);
    }

    public TranslationViewModel3() {
        // Language mode 1 is the source and mode 2 is the target throughout.
        sourceLanguage = LanguageManager.COMPANION.getInstance().getLanguageMode1().getLanguage_code();
        targetLanguage = LanguageManager.COMPANION.getInstance().getLanguageMode2().getLanguage_code();
        MutableLiveData japaneseFlag = new MutableLiveData();
        japaneseFlagLive = japaneseFlag;
        japaneseFlagData = japaneseFlag;
        MutableLiveData dialogue = new MutableLiveData();
        dialogueLive = dialogue;
        dialogueData = dialogue;
        MutableLiveData selectedIndex = new MutableLiveData();
        selectedIndexLive = selectedIndex;
        selectedIndexData = selectedIndex;
        MutableLiveData translation1 = new MutableLiveData();
        translation1Live = translation1;
        translation1Data = translation1;
        MutableLiveData translation2 = new MutableLiveData();
        translation2Live = translation2;
        translation2Data = translation2;
        MutableLiveData furigana1 = new MutableLiveData();
        furigana1Live = furigana1;
        furigana1Data = furigana1;
        MutableLiveData furigana2 = new MutableLiveData();
        furigana2Live = furigana2;
        furigana2Data = furigana2;
    }

    public final void addFurigana(String text, MutableLiveData previewText, boolean isFirst) {
        // Returns before storing anything, which also covers a response whose target array was
        // empty.
        if (text.length() == 0) {
            return;
        }
        // The plain text is saved before the request so updateFurigana can restore it when kana
        // display is turned off.
        if (isFirst) {
            furiganaText1 = text;
        } else {
            furiganaText2 = text;
        }
        // An exception thrown while starting the request is dropped, and the pending text stays
        // unchanged.
        try {
            Translator.getInstance().makeFurigana(text, new FuriganaCallback(isFirst, this, previewText));
        } catch (Exception e) {
        }
    }

    public final LiveData getSelectedIndexLive() {
        return selectedIndexData;
    }

    public final LiveData getDialogueLive() {
        return dialogueData;
    }

    /**
     * Must run on the main thread because it uses setValue. It starts the preview requests, then
     * publishes the stored font size and kana flag. The JSONException can come from building the
     * request options.
     */
    public final void loadDialogueState() throws JSONException {
        translatePreviews();
        selectedIndexLive.setValue(dialogueSetManager.getFontSize());
        dialogueLive.setValue(dialogueSetManager.isShowJapaneseKana());
    }

    public final void resetDialogue() {
        dialogueSetManager.resetFontSettings();
        selectedIndexLive.setValue(dialogueSetManager.getFontSize());
        dialogueLive.setValue(dialogueSetManager.isShowJapaneseKana());
        // The flag was just set from the manager, so the texts already shown are switched to match
        // the reset kana setting.
        updateFurigana(Intrinsics.areEqual(dialogueLive.getValue(), Boolean.TRUE));
    }

    /**
     * Updates the screen and stores the choice; the value is not range-checked here.
     */
    public final void selectIndex(int fontSize) {
        selectedIndexLive.setValue(fontSize);
        dialogueSetManager.setFontSize(fontSize);
    }

    public final MutableLiveData getTranslation1Live() {
        return translation1Data;
    }

    public final MutableLiveData getTranslation2Live() {
        return translation2Data;
    }

    public final MutableLiveData getFurigana1Live() {
        return furigana1Data;
    }

    public final MutableLiveData getFurigana2Live() {
        return furigana2Data;
    }

    /**
     * Speaks the current furigana1 value, which is the target-language rendering of sentence 1, or
     * its furigana text when kana display is on for a Japanese target. A null value means nothing
     * has arrived yet, and then nothing is spoken.
     */
    public final void speakSourceText(SynthesizerListener listener) {
        String textToSpeak = (String) furigana1Live.getValue();
        if (textToSpeak != null) {
            // The accent is read from LanguageManager on each call, while targetLanguage is the
            // code cached at construction.
            String accent_value = LanguageManager.COMPANION.getInstance().getLanguageMode2().getAccent_value();
            commonSpeaker.speak(textToSpeak, targetLanguage, accent_value, listener);
        }
    }

    /**
     * Same as speakSourceText, but for translation2, the target-language rendering of sentence 2.
     */
    public final void speakTargetText(SynthesizerListener listener) {
        String textToSpeak = (String) translation2Live.getValue();
        if (textToSpeak != null) {
            String accent_value = LanguageManager.COMPANION.getInstance().getLanguageMode2().getAccent_value();
            commonSpeaker.speak(textToSpeak, targetLanguage, accent_value, listener);
        }
    }

    /**
     * Translates both preview sentences into the two selected languages and
     * flags whether either language is Japanese.
     */
    public final void translatePreviews() throws JSONException {
        // The sample sentences are sent as Chinese, so with a Chinese source they are shown
        // unchanged as the source rendering and only the target needs requests: two requests here
        // instead of four.
        if ("zh".equals(sourceLanguage)) {
            translation1Live.setValue(previewText1);
            // One options object serves both requests because only the text differs.
            final JSONObject options = new JSONObject();
            options.put("mode", "mix");
            options.put("source_lang", sourceLanguage);
            options.put("target_lang", targetLanguage);
            Translator.getInstance().translate(previewText1, options, false, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) {
                    String target;
                    try {
                        ResponseBody body = response.body();
                        JSONObject result = new JSONObject(body.string());
                        // The service may return target as an array of segments, which are joined
                        // with single spaces, so ["ab", "cd"] becomes "ab cd". A missing target or
                        // an unreadable body throws into the catch, and nothing is posted.
                        if (result.get("target") instanceof JSONArray) {
                            JSONArray targets = result.getJSONArray("target");
                            target = "";
                            int length = targets.length();
                            for (int i = 0; i < length; i++) {
                                if (i != 0) {
                                    target = target + " ";
                                }
                                target = target + targets.getString(i);
                            }
                        } else {
                            target = result.getString("target");
                        }
                        // postValue is used because this callback may run off the main thread.
                        furigana1Live.postValue(target);
                        // In this branch the source is Chinese, so only target-language text is
                        // sent for furigana.
                        if (Intrinsics.areEqual(targetLanguage, "ja")) {
                            addFurigana(target, furigana1Live, true);
                        }
                    } catch (Exception e) {
                    }
                }
            });
            // Sentence 2 uses the opposite holders: its source rendering goes to furigana2 and its
            // target rendering to translation2.
            furigana2Live.setValue(previewText2);
            Translator.getInstance().translate(previewText2, options, false, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) {
                    String target;
                    try {
                        ResponseBody body = response.body();
                        JSONObject result = new JSONObject(body.string());
                        if (result.get("target") instanceof JSONArray) {
                            JSONArray targets = result.getJSONArray("target");
                            target = "";
                            int length = targets.length();
                            for (int i = 0; i < length; i++) {
                                if (i != 0) {
                                    target = target + " ";
                                }
                                target = target + targets.getString(i);
                            }
                        } else {
                            target = result.getString("target");
                        }
                        // Target-language rendering of sentence 2.
                        translation2Live.postValue(target);
                        if (Intrinsics.areEqual(targetLanguage, "ja")) {
                            // false stores the plain and furigana text in sentence 2's slots.
                            addFurigana(target, translation2Live, false);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        } else {
            // For any other source, both sentences are translated from Chinese twice: once into
            // the source language and once into the target language.
            final JSONObject sourceOptions = new JSONObject();
            sourceOptions.put("mode", "mix");
            sourceOptions.put("source_lang", "zh");
            sourceOptions.put("target_lang", sourceLanguage);
            // Sentence 1's source-language rendering lands in translation1.
            Translator.getInstance().translate(previewText1, sourceOptions, false, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) {
                    String target;
                    try {
                        ResponseBody body = response.body();
                        JSONObject result = new JSONObject(body.string());
                        if (result.get("target") instanceof JSONArray) {
                            JSONArray targets = result.getJSONArray("target");
                            target = "";
                            int length = targets.length();
                            for (int i = 0; i < length; i++) {
                                if (i != 0) {
                                    target = target + " ";
                                }
                                target = target + targets.getString(i);
                            }
                        } else {
                            target = result.getString("target");
                        }
                        translation1Live.postValue(target);
                        // Japanese is checked against the source language because these results
                        // are source-language text.
                        if (Intrinsics.areEqual(sourceLanguage, "ja")) {
                            addFurigana(target, translation1Live, true);
                        }
                    } catch (Exception e) {
                    }
                }
            });
            // Sentence 2's source-language rendering lands in furigana2.
            Translator.getInstance().translate(previewText2, sourceOptions, false, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) {
                    String target;
                    try {
                        ResponseBody body = response.body();
                        JSONObject result = new JSONObject(body.string());
                        if (result.get("target") instanceof JSONArray) {
                            JSONArray targets = result.getJSONArray("target");
                            target = "";
                            int length = targets.length();
                            for (int i = 0; i < length; i++) {
                                if (i != 0) {
                                    target = target + " ";
                                }
                                target = target + targets.getString(i);
                            }
                        } else {
                            target = result.getString("target");
                        }
                        furigana2Live.postValue(target);
                        // If both languages are Japanese, the source and target results both call
                        // addFurigana for the same slot, and whichever callback runs last decides
                        // the stored texts.
                        if (Intrinsics.areEqual(sourceLanguage, "ja")) {
                            addFurigana(target, furigana2Live, false);
                        }
                    } catch (Exception e) {
                    }
                }
            });
            // Second options object for the target-language requests, while the source requests
            // keep sourceOptions.
            final JSONObject targetOptions = new JSONObject();
            targetOptions.put("mode", "mix");
            targetOptions.put("source_lang", "zh");
            targetOptions.put("target_lang", targetLanguage);
            // Sentence 1's target-language rendering lands in furigana1.
            Translator.getInstance().translate(previewText1, targetOptions, false, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) {
                    String target;
                    try {
                        ResponseBody body = response.body();
                        JSONObject result = new JSONObject(body.string());
                        if (result.get("target") instanceof JSONArray) {
                            JSONArray targets = result.getJSONArray("target");
                            target = "";
                            int length = targets.length();
                            for (int i = 0; i < length; i++) {
                                if (i != 0) {
                                    target = target + " ";
                                }
                                target = target + targets.getString(i);
                            }
                        } else {
                            target = result.getString("target");
                        }
                        furigana1Live.postValue(target);
                        if (Intrinsics.areEqual(targetLanguage, "ja")) {
                            addFurigana(target, furigana1Live, true);
                        }
                    } catch (Exception e) {
                    }
                }
            });
            // Sentence 2's target-language rendering lands in translation2.
            Translator.getInstance().translate(previewText2, targetOptions, false, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) {
                    String target;
                    try {
                        ResponseBody body = response.body();
                        JSONObject result = new JSONObject(body.string());
                        if (result.get("target") instanceof JSONArray) {
                            JSONArray targets = result.getJSONArray("target");
                            target = "";
                            int length = targets.length();
                            for (int i = 0; i < length; i++) {
                                if (i != 0) {
                                    target = target + " ";
                                }
                                target = target + targets.getString(i);
                            }
                        } else {
                            target = result.getString("target");
                        }
                        translation2Live.postValue(target);
                        if (Intrinsics.areEqual(TranslationViewModel3.this.targetLanguage, "ja")) {
                            addFurigana(target, translation2Live, false);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
        // Set at once, without waiting for any response.
        if ("ja".equals(sourceLanguage) || "ja".equals(targetLanguage)) {
            japaneseFlagLive.setValue(true);
        } else {
            japaneseFlagLive.setValue(false);
        }
    }

    /**
     * Called by FuriganaCallback with the furigana result for sentence 1; the next setter does the
     * same for sentence 2.
     */
    public final void setPendingText1(String pendingText1) {
        this.pendingText1 = pendingText1;
    }

    public final void setPendingText2(String pendingText2) {
        this.pendingText2 = pendingText2;
    }

    /**
     * Stores the setting, swaps the texts, then publishes the flag; FuriganaCallback reads this
     * flag, so furigana that arrives afterwards follows the new setting.
     */
    public final void setDialogueMode(boolean isEnabled) {
        dialogueSetManager.setShowJapaneseKana(isEnabled);
        updateFurigana(isEnabled);
        dialogueLive.setValue(Boolean.valueOf(isEnabled));
    }

    /**
     * Does nothing unless one language is Japanese. The source check comes first, so when both are
     * Japanese only the source-side holders change. With a Japanese target and isShow true,
     * furigana1 gets pendingText1 and translation2 gets pendingText2; with isShow false they get
     * furiganaText1 and furiganaText2.
     */
    public final void updateFurigana(boolean isShow) {
        if ("ja".equals(sourceLanguage)) {
            if (isShow) {
                String pending = this.pendingText1;
                // Only sentence 1's furigana is checked before both texts are posted, so the call
                // stops if that furigana has not arrived yet.
                if (pending == null || pending.length() == 0) {
                    return;
                }
                translation1Live.postValue(this.pendingText1);
                furigana2Live.postValue(pendingText2);
                return;
            }
            String furigana = furiganaText1;
            // With no plain text stored yet, there is nothing to restore.
            if (furigana == null || furigana.length() == 0) {
                return;
            }
            translation1Live.postValue(furiganaText1);
            furigana2Live.postValue(furiganaText2);
            return;
        }
        // Target-side holders: furigana1 for sentence 1 and translation2 for sentence 2.
        if ("ja".equals(targetLanguage)) {
            if (isShow) {
                String pending = this.pendingText1;
                if (pending == null || pending.length() == 0) {
                    return;
                }
                furigana1Live.postValue(this.pendingText1);
                translation2Live.postValue(pendingText2);
                return;
            }
            String furigana = furiganaText1;
            if (furigana == null || furigana.length() == 0) {
                return;
            }
            furigana1Live.postValue(furiganaText1);
            translation2Live.postValue(furiganaText2);
        }
    }
}
