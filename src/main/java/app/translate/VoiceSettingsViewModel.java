/*
 * Backs a voice settings screen that previews speech in a source and a target language. refresh
 * pulls saved settings from DialogueSetManager and LanguageManager into option lists and LiveData,
 * and requests translations of a preview sentence so both sides have text to speak. Each picker
 * opens a VoiceSetPopup over an option list; the chosen position marks one option selected,
 * updates its LiveData and writes the choice to DialogueSetManager. speakPreview hands a side's
 * text to CommonSpeaker, whose listener flips that side's speaking flag. Only the Context
 * constructor makes the instance usable, and pickers need that Context to be an Activity.
 */
package app.translate;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.evvabex.activity.R;
import com.evvabex.activity.interpreter.Listener.SynthesizerListener;
import com.evvabex.activity.interpreter.speaker.CommonSpeaker;
import com.evvabex.activity.interpreter.translator.Translator;
import com.evvabex.activity.model.CLanguage;
import com.evvabex.activity.model.SupportingLanguage;
import com.evvabex.activity.model.VoiceSetModel;
import com.evvabex.activity.utils.DialogueSetManager;
import com.evvabex.activity.utils.LanguageManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import popup.VoiceSetPopup;

/**
 * 双语预览语音设置 ViewModel
 * 管理语音合成预览、口音选择、倍速调整、自动播放等功能
 */
public final class VoiceSettingsViewModel
extends ViewModel {
    /**
     * Set only by the Context constructor; used for string resources and cast to Activity for
     * every popup.
     */
    private Context context;
    /**
     * Read from LanguageManager once at construction and never reassigned, so refresh and
     * translatePreview use the languages current when the ViewModel was built.
     */
    private CLanguage sourceLang;
    private CLanguage targetLang;
    private CommonSpeaker commonSpeaker;
    private DialogueSetManager dialogueSetManager;
    /**
     * Empty until the Context constructor loads the preview string; translatePreview treats it as
     * zh text.
     */
    private String previewText;
    /**
     * Each private MutableLiveData has a second field pointing at the same object, which the
     * getters return; speed, autoPlay and the speaking flags are handed out as read-only LiveData.
     */
    private final MutableLiveData sourceTextLive;
    private MutableLiveData sourceTextState;
    private final MutableLiveData targetTextLive;
    private MutableLiveData targetTextState;
    private final MutableLiveData sourceAccentLive;
    private MutableLiveData sourceAccentState;
    private final MutableLiveData targetAccentLive;
    private MutableLiveData targetAccentState;
    private final MutableLiveData sourceAccentName;
    private MutableLiveData sourceAccentNameState;
    private final MutableLiveData targetAccentName;
    private MutableLiveData targetAccentNameState;
    private final MutableLiveData speedLive;
    private final LiveData speedState;
    private final MutableLiveData autoPlayLive;
    private final LiveData autoPlayState;
    private final MutableLiveData voiceLive;
    private MutableLiveData voiceState;
    private final MutableLiveData speedLabelLive;
    private MutableLiveData speedLabelState;
    /**
     * Option lists shown by the pickers; refresh clears and rebuilds them, and the select methods
     * flip the selected flags on the same VoiceSetModel objects the popup was given.
     */
    private List speedOptions;
    private List voiceOptions;
    private List sourceAccentOptions;
    private List targetAccentOptions;
    private MutableLiveData sourceSpeakingLive;
    private final LiveData sourceSpeakingState;
    private MutableLiveData targetSpeakingLive;
    private final LiveData targetSpeakingState;

    /**
     * Leaves context, dialogueSetManager and commonSpeaker unset, so by itself the instance can
     * only hand out LiveData; anything that reads settings or resources throws.
     */
    public VoiceSettingsViewModel() {
        LanguageManager.Companion companion = LanguageManager.COMPANION;
        this.sourceLang = companion.getInstance().getLanguageMode1();
        this.targetLang = companion.getInstance().getLanguageMode2();
        this.previewText = "";
        this.sourceTextLive = new MutableLiveData();
        this.sourceTextState = this.sourceTextLive;
        this.targetTextLive = new MutableLiveData();
        this.targetTextState = this.targetTextLive;
        this.sourceAccentLive = new MutableLiveData();
        this.sourceAccentState = this.sourceAccentLive;
        this.targetAccentLive = new MutableLiveData();
        this.targetAccentState = this.targetAccentLive;
        this.sourceAccentName = new MutableLiveData();
        this.sourceAccentNameState = this.sourceAccentName;
        this.targetAccentName = new MutableLiveData();
        this.targetAccentNameState = this.targetAccentName;
        this.speedLive = new MutableLiveData();
        this.speedState = this.speedLive;
        this.autoPlayLive = new MutableLiveData();
        this.autoPlayState = this.autoPlayLive;
        this.voiceLive = new MutableLiveData();
        this.voiceState = this.voiceLive;
        this.speedLabelLive = new MutableLiveData();
        this.speedLabelState = this.speedLabelLive;
        this.speedOptions = new ArrayList();
        this.voiceOptions = new ArrayList();
        this.sourceAccentOptions = new ArrayList();
        this.targetAccentOptions = new ArrayList();
        this.sourceSpeakingLive = new MutableLiveData();
        this.sourceSpeakingState = this.sourceSpeakingLive;
        this.targetSpeakingLive = new MutableLiveData();
        this.targetSpeakingState = this.targetSpeakingLive;
    }

    /** 构建音色（女声/男声）选项 */
    private final void buildVoiceOptions() {
        this.voiceOptions.clear();
        // The label falls back to the male title whenever the saved voice is not the female key,
        // while each option below is selected only on an exact match, so an unknown value shows
        // the male label with neither option ticked. postValue delivers the label asynchronously.
        this.voiceLive.postValue(TextUtils.equals(this.dialogueSetManager.getVoice(), LanguageManager.COMPANION.getInstance().getFemaleGender()) ? this.context.getResources().getString(R.string.female_voice_gender) : this.context.getResources().getString(R.string.male_voice_gender));
        String femaleTitle = this.context.getResources().getString(R.string.female_voice_gender);
        Intrinsics.checkNotNullExpressionValue(femaleTitle, "getString(...)");
        String femaleKey = LanguageManager.COMPANION.getInstance().getFemaleGender();
        boolean femaleSelected = Intrinsics.areEqual(this.dialogueSetManager.getVoice(), LanguageManager.COMPANION.getInstance().getFemaleGender());
        this.voiceOptions.add(new VoiceSetModel(femaleTitle, femaleKey, femaleSelected));
        String maleTitle = this.context.getResources().getString(R.string.male_voice_gender);
        Intrinsics.checkNotNullExpressionValue(maleTitle, "getString(...)");
        String maleKey = LanguageManager.COMPANION.getInstance().getMaleGender();
        boolean maleSelected = Intrinsics.areEqual(this.dialogueSetManager.getVoice(), LanguageManager.COMPANION.getInstance().getMaleGender());
        this.voiceOptions.add(new VoiceSetModel(maleTitle, maleKey, maleSelected));
    }

    /**
     * Static bridges used by the popup listeners to reach the private select methods; they return
     * Unit to fit the Kotlin function type.
     */
    public static Unit lambdaSelectTargetAccent(VoiceSettingsViewModel self, int position) {
        return selectTargetAccent(self, position);
    }

    public static Unit lambdaSelectSourceAccent(VoiceSettingsViewModel self, int position) {
        return selectSourceAccent(self, position);
    }

    public static Unit lambdaSelectSpeed(VoiceSettingsViewModel self, int position) {
        return selectSpeed(self, position);
    }

    public static Unit lambdaSelectVoice(VoiceSettingsViewModel self, int position) {
        return selectVoice(self, position);
    }

    /**
     * Marks only the option at position as selected, clearing the rest in the same pass, then
     * shows its title and saves title and key as the target accent. With three options and
     * position 1, indices 0 and 2 end unselected and index 1 is saved; a position outside the list
     * clears every flag and saves nothing.
     */
    private final static Unit selectTargetAccent(VoiceSettingsViewModel self, int position) {
        int n = 0;
        int size = self.targetAccentOptions.size();
        while (n < size) {
            int index = n++;
            if (position == index) {
                ((VoiceSetModel) self.targetAccentOptions.get(index)).setSelected(true);
                self.targetAccentName.setValue(((VoiceSetModel) self.targetAccentOptions.get(index)).getTitle());
                DialogueSetManager dialogueSetManager = self.dialogueSetManager;
                if (dialogueSetManager == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("dialogueSetManager");
                    dialogueSetManager = null;
                }
                String title = ((VoiceSetModel) self.targetAccentOptions.get(index)).getTitle();
                String key = ((VoiceSetModel) self.targetAccentOptions.get(index)).getKey();
                dialogueSetManager.setTargetAccent(title, key);
                continue;
            }
            ((VoiceSetModel) self.targetAccentOptions.get(index)).setSelected(false);
        }
        return Unit.INSTANCE;
    }

    /**
     * The loop does not stop at the first match, so with several selected options the last title
     * wins, and with none the label keeps its old value.
     */
    private final void updateSpeedLabel() {
        int n = 0;
        int size = this.speedOptions.size();
        while (n < size) {
            int index = n++;
            if (!((VoiceSetModel) this.speedOptions.get(index)).getSelected()) continue;
            this.speedLabelLive.setValue(((VoiceSetModel) this.speedOptions.get(index)).getTitle());
        }
    }

    /**
     * Headings become the language name followed by the accent string, and names come from the
     * stored accent. Accent lists are rebuilt from every supported language whose code matches, an
     * accent being selected when its value equals the language's accent value. When both sides
     * share a code, both lists get the same accents; a code with no matching entry leaves its list
     * empty.
     */
    private final void updateAccentNames() {
        this.sourceAccentLive.setValue(this.sourceLang.getLanguage_name() + this.context.getResources().getString(R.string.accent));
        this.targetAccentLive.setValue(this.targetLang.getLanguage_name() + this.context.getResources().getString(R.string.accent));
        this.sourceAccentName.setValue(this.sourceLang.getAccent_name());
        this.targetAccentName.setValue(this.targetLang.getAccent_name());
        this.sourceAccentOptions.clear();
        this.targetAccentOptions.clear();
        for (SupportingLanguage language : (List<SupportingLanguage>) LanguageManager.COMPANION.getInstance().getSupportingLanguages()) {
            if (TextUtils.equals(this.sourceLang.getLanguage_code(), language.getLanguage_code())) {
                for (SupportingLanguage.Accent accent : language.getAccent()) {
                    boolean selected = Intrinsics.areEqual(this.sourceLang.getAccent_value(), accent.value);
                    this.sourceAccentOptions.add(new VoiceSetModel(accent.name, accent.value, selected));
                }
            }
            if (TextUtils.equals(this.targetLang.getLanguage_code(), language.getLanguage_code())) {
                for (SupportingLanguage.Accent accent : language.getAccent()) {
                    boolean selected = Intrinsics.areEqual(this.targetLang.getAccent_value(), accent.value);
                    this.targetAccentOptions.add(new VoiceSetModel(accent.name, accent.value, selected));
                }
            }
        }
    }

    /**
     * Shows the two options built by buildVoiceOptions; a picked position goes to selectVoice.
     */
    public final void showVoicePicker() {
        VoiceSetPopup voiceSetPopup = new VoiceSetPopup((Activity)this.context);
        voiceSetPopup.setListener(position -> VoiceSettingsViewModel.lambdaSelectVoice(this, (Integer) position));
        voiceSetPopup.show(this.context.getResources().getString(R.string.voice_selection), this.voiceOptions);
    }

    /**
     * Same single-pass selection as selectTargetAccent; voiceLive shows the title and only the key
     * is saved.
     */
    private final static Unit selectVoice(VoiceSettingsViewModel self, int position) {
        int n = 0;
        int size = self.voiceOptions.size();
        while (n < size) {
            int index = n++;
            if (position == index) {
                ((VoiceSetModel) self.voiceOptions.get(index)).setSelected(true);
                self.voiceLive.setValue(((VoiceSetModel) self.voiceOptions.get(index)).getTitle());
                DialogueSetManager dialogueSetManager = self.dialogueSetManager;
                if (dialogueSetManager == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("dialogueSetManager");
                    dialogueSetManager = null;
                }
                dialogueSetManager.setVoice(((VoiceSetModel) self.voiceOptions.get(index)).getKey());
                continue;
            }
            ((VoiceSetModel) self.voiceOptions.get(index)).setSelected(false);
        }
        return Unit.INSTANCE;
    }

    /**
     * Saves the key built by buildSpeedOptions (fast, default or slow) and shows the title in
     * speedLabel.
     */
    private final static Unit selectSpeed(VoiceSettingsViewModel self, int position) {
        int n = 0;
        int size = self.speedOptions.size();
        while (n < size) {
            int index = n++;
            if (position == index) {
                ((VoiceSetModel) self.speedOptions.get(index)).setSelected(true);
                self.speedLabelLive.setValue(((VoiceSetModel) self.speedOptions.get(index)).getTitle());
                DialogueSetManager dialogueSetManager = self.dialogueSetManager;
                if (dialogueSetManager == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("dialogueSetManager");
                    dialogueSetManager = null;
                }
                String key = ((VoiceSetModel) self.speedOptions.get(index)).getKey();
                dialogueSetManager.setSpeed(key);
                continue;
            }
            ((VoiceSetModel) self.speedOptions.get(index)).setSelected(false);
        }
        return Unit.INSTANCE;
    }

    /**
     * Source-side twin of selectTargetAccent, saving title and key through setSourceAccent.
     */
    private final static Unit selectSourceAccent(VoiceSettingsViewModel self, int position) {
        int n = 0;
        int size = self.sourceAccentOptions.size();
        while (n < size) {
            int index = n++;
            if (position == index) {
                ((VoiceSetModel) self.sourceAccentOptions.get(index)).setSelected(true);
                self.sourceAccentName.setValue(((VoiceSetModel) self.sourceAccentOptions.get(index)).getTitle());
                DialogueSetManager dialogueSetManager = self.dialogueSetManager;
                if (dialogueSetManager == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("dialogueSetManager");
                    dialogueSetManager = null;
                }
                String title = ((VoiceSetModel) self.sourceAccentOptions.get(index)).getTitle();
                String key = ((VoiceSetModel) self.sourceAccentOptions.get(index)).getKey();
                dialogueSetManager.setSourceAccent(title, key);
                continue;
            }
            ((VoiceSetModel) self.sourceAccentOptions.get(index)).setSelected(false);
        }
        return Unit.INSTANCE;
    }

    /**
     * speedLive takes isVoiceTransSpeakEnabled and autoPlayLive takes isTextTransSpeakEnabled;
     * both are posted, so observers get them asynchronously.
     */
    private final void updateDialogueSettings() {
        MutableLiveData mutableLiveData = this.speedLive;
        DialogueSetManager dialogueSetManager = this.dialogueSetManager;
        if (dialogueSetManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dialogueSetManager");
            dialogueSetManager = null;
        }
        mutableLiveData.postValue(dialogueSetManager.isVoiceTransSpeakEnabled());
        MutableLiveData mutableLiveData2 = this.autoPlayLive;
        DialogueSetManager dialogueSetManager2 = this.dialogueSetManager;
        if (dialogueSetManager2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dialogueSetManager");
            dialogueSetManager2 = null;
        }
        mutableLiveData2.postValue(dialogueSetManager2.isTextTransSpeakEnabled());
    }

    /**
     * Builds fast, medium and slow in that order; each is selected when LanguageManager's stored
     * speed equals its key, so any other stored value leaves all three unselected and
     * updateSpeedLabel then changes nothing.
     */
    private final void buildSpeedOptions() {
        this.speedOptions.clear();
        String fastTitle = this.context.getResources().getString(R.string.speed_fast);
        Intrinsics.checkNotNullExpressionValue(fastTitle, "getString(...)");
        boolean fastSelected = Intrinsics.areEqual(LanguageManager.COMPANION.getInstance().getSpeed(), "fast");
        this.speedOptions.add(new VoiceSetModel(fastTitle, "fast", fastSelected));
        String mediumTitle = this.context.getResources().getString(R.string.speed_medium);
        Intrinsics.checkNotNullExpressionValue(mediumTitle, "getString(...)");
        boolean mediumSelected = Intrinsics.areEqual(LanguageManager.COMPANION.getInstance().getSpeed(), "default");
        this.speedOptions.add(new VoiceSetModel(mediumTitle, "default", mediumSelected));
        String slowTitle = this.context.getResources().getString(R.string.speed_slow);
        Intrinsics.checkNotNullExpressionValue(slowTitle, "getString(...)");
        boolean slowSelected = Intrinsics.areEqual(LanguageManager.COMPANION.getInstance().getSpeed(), "slow");
        this.speedOptions.add(new VoiceSetModel(slowTitle, "slow", slowSelected));
    }

    /**
     * Resets DialogueSetManager to its defaults, then rebuilds every list and LiveData from them;
     * the JSONException comes from refresh.
     */
    public final void reload() throws JSONException {
        DialogueSetManager dialogueSetManager = this.dialogueSetManager;
        if (dialogueSetManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dialogueSetManager");
            dialogueSetManager = null;
        }
        dialogueSetManager.applyDefaultSettings();
        this.refresh();
    }

    /**
     * The language code comes from the languages captured at construction, but the accent is read
     * fresh from LanguageManager's current modes. The text is whatever the side's LiveData holds,
     * or empty before a translation arrives. A new listener per call updates only this side's
     * speaking flag.
     */
    public final void speakPreview(boolean isSourceLanguage) {
        String languageCode = isSourceLanguage ? this.sourceLang.getLanguage_code() : this.targetLang.getLanguage_code();
        LanguageManager languageManager = LanguageManager.COMPANION.getInstance();
        String accentValue = (isSourceLanguage ? languageManager.getLanguageMode1() : languageManager.getLanguageMode2()).getAccent_value();
        String textValue = isSourceLanguage ? (String)this.sourceTextLive.getValue() : (String)this.targetTextLive.getValue();
        CommonSpeaker commonSpeaker = this.commonSpeaker;
        if (commonSpeaker == null) {
            Intrinsics.throwUninitializedPropertyAccessException("commonSpeaker");
            commonSpeaker = null;
        }
        String text = textValue == null ? "" : textValue;
        // A missing language code or accent value throws here, before speak is called.
        Intrinsics.checkNotNull(languageCode);
        Intrinsics.checkNotNull(accentValue);
        PlaybackStateListener synthesizerListener = new PlaybackStateListener(isSourceLanguage, this);
        commonSpeaker.speak(text, languageCode, accentValue, synthesizerListener);
    }

    /** 显示口音选择弹窗 */
    public final void showAccentPicker(boolean isSourceLanguage) {
        VoiceSetPopup voiceSetPopup = new VoiceSetPopup((Activity)this.context);
        String defaultText = "";
        if (isSourceLanguage) {
            voiceSetPopup.setListener(position -> VoiceSettingsViewModel.lambdaSelectSourceAccent(this, (Integer) position));
            String sourceTitle = (String)this.sourceAccentLive.getValue();
            if (sourceTitle == null) {
                sourceTitle = defaultText;
            }
            voiceSetPopup.show(sourceTitle, this.sourceAccentOptions);
        } else {
            voiceSetPopup.setListener(position -> VoiceSettingsViewModel.lambdaSelectTargetAccent(this, (Integer) position));
            String targetTitle = (String)this.targetAccentLive.getValue();
            if (targetTitle == null) {
                targetTitle = defaultText;
            }
            voiceSetPopup.show(targetTitle, this.targetAccentOptions);
        }
    }

    public final void showSpeedPicker() {
        VoiceSetPopup voiceSetPopup = new VoiceSetPopup((Activity)this.context);
        voiceSetPopup.setListener(position -> VoiceSettingsViewModel.lambdaSelectSpeed(this, (Integer) position));
        // A picked position goes to selectSpeed.
        voiceSetPopup.show(this.context.getResources().getString(R.string.speed_adjustment), this.speedOptions);
    }

    /**
     * setValue updates the switch at once and must run on the main thread; the value is then
     * persisted.
     */
    public final void setAutoPlay(boolean enabled) {
        this.autoPlayLive.setValue(enabled);
        DialogueSetManager dialogueSetManager = this.dialogueSetManager;
        if (dialogueSetManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dialogueSetManager");
            dialogueSetManager = null;
        }
        dialogueSetManager.setTextTransSpeakEnabled(enabled);
    }

    /**
     * speedLive shows this switch, which is persisted through setSpeakEnabled.
     */
    public final void setSpeedEnabled(boolean enabled) {
        this.speedLive.setValue(enabled);
        DialogueSetManager dialogueSetManager = this.dialogueSetManager;
        if (dialogueSetManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dialogueSetManager");
            dialogueSetManager = null;
        }
        dialogueSetManager.setSpeakEnabled(enabled);
    }

    public final LiveData getAutoPlay() {
        return this.autoPlayState;
    }

    public final LiveData getSpeed() {
        return this.speedState;
    }

    public final LiveData getSourceSpeaking() {
        return this.sourceSpeakingState;
    }

    public final LiveData getTargetSpeaking() {
        return this.targetSpeakingState;
    }

    /** 获取源语言口音名称 */
    public final MutableLiveData getSourceAccentName() {
        return this.sourceAccentNameState;
    }

    /** 获取源语言口音标题 */
    public final MutableLiveData getSourceAccent() {
        return this.sourceAccentState;
    }

    /**
     * Static accessors let PlaybackStateListener and the anonymous translation callbacks reach
     * these private fields.
     */
    public final static MutableLiveData sourceSpeakingLive(VoiceSettingsViewModel self) {
        return self.sourceSpeakingLive;
    }

    public final static MutableLiveData targetSpeakingLive(VoiceSettingsViewModel self) {
        return self.targetSpeakingLive;
    }

    public final static MutableLiveData sourceTextLive(VoiceSettingsViewModel self) {
        return self.sourceTextLive;
    }

    public final static MutableLiveData targetTextLive(VoiceSettingsViewModel self) {
        return self.targetTextLive;
    }

    public final MutableLiveData getTargetAccentName() {
        return this.targetAccentNameState;
    }

    public final MutableLiveData getTargetAccent() {
        return this.targetAccentState;
    }

    /**
     * With a zh source, the preview text is shown as-is on the source side and one request
     * translates it from zh into the target language. Otherwise two independent requests treat the
     * text as zh and translate it into the source and target languages, so their replies may land
     * in either order. Failures and unparsable replies are dropped and the earlier text stays.
     * JSONException is declared because JSONObject.put can throw it.
     */
    public final void translatePreview() throws JSONException {
        if ("zh".equals(this.sourceLang.getLanguage_code())) {
            this.sourceTextLive.setValue(this.previewText);
            JSONObject params = new JSONObject();
            params.put("mode", "mix");
            params.put("source_lang", this.sourceLang.getLanguage_code());
            params.put("target_lang", this.targetLang.getLanguage_code());
            Translator.getInstance().translate(this.previewText, params, false, new Callback(){

                // Network failure only passes the null checks; targetText keeps its earlier value.
                @Override
                public void onFailure(Call call, IOException iOException) {
                    Intrinsics.checkNotNullParameter(call, "call");
                    Intrinsics.checkNotNullParameter(iOException, "e");
                }

                @Override
                public void onResponse(Call call, Response response) {
                    Intrinsics.checkNotNullParameter(call, "call");
                    Intrinsics.checkNotNullParameter(response, "response");
                    try {
                        ResponseBody body = response.body();
                        Intrinsics.checkNotNull(body);
                        JSONObject result = new JSONObject(body.string());
                        String text;
                        // target may be an array of segments or a plain string; segments are
                        // joined with single spaces, so ["Hello", "world"] becomes "Hello world"
                        // and an empty array gives an empty string.
                        if (result.get("target") instanceof JSONArray) {
                            JSONArray jsonArray = result.getJSONArray("target");
                            text = "";
                            int length = jsonArray.length();
                            for (int i = 0; i < length; i++) {
                                if (i != 0) {
                                    text = text + " ";
                                }
                                text = text + jsonArray.getString(i);
                            }
                        } else {
                            text = result.getString("target");
                        }
                        // postValue lets this update come from the network callback's thread.
                        VoiceSettingsViewModel.targetTextLive(VoiceSettingsViewModel.this).postValue(text);
                    }
                    catch (Exception exception) {}
                }
            });
            // Skips the two-request path below.
            return;
        }
        JSONObject sourceParams = new JSONObject();
        sourceParams.put("mode", "mix");
        sourceParams.put("source_lang", "zh");
        sourceParams.put("target_lang", this.sourceLang.getLanguage_code());
        // Translates the zh preview into the source language for the source side, parsing the
        // reply as above.
        Translator.getInstance().translate(this.previewText, sourceParams, false, new Callback(){

            @Override
            public void onFailure(Call call, IOException iOException) {
                Intrinsics.checkNotNullParameter(call, "call");
                Intrinsics.checkNotNullParameter(iOException, "e");
            }

            @Override
            public void onResponse(Call call, Response response) {
                Intrinsics.checkNotNullParameter(call, "call");
                Intrinsics.checkNotNullParameter(response, "response");
                try {
                    ResponseBody body = response.body();
                    Intrinsics.checkNotNull(body);
                    JSONObject result = new JSONObject(body.string());
                    String text;
                    if (result.get("target") instanceof JSONArray) {
                        JSONArray jsonArray = result.getJSONArray("target");
                        text = "";
                        int length = jsonArray.length();
                        for (int i = 0; i < length; i++) {
                            if (i != 0) {
                                text = text + " ";
                            }
                            text = text + jsonArray.getString(i);
                        }
                    } else {
                        text = result.getString("target");
                    }
                    VoiceSettingsViewModel.sourceTextLive(VoiceSettingsViewModel.this).postValue(text);
                }
                catch (Exception exception) {}
            }
        });
        JSONObject targetParams = new JSONObject();
        targetParams.put("mode", "mix");
        targetParams.put("source_lang", "zh");
        targetParams.put("target_lang", this.targetLang.getLanguage_code());
        // Sent right after the source request without waiting for it; fills the target side.
        Translator.getInstance().translate(this.previewText, targetParams, false, new Callback(){

            @Override
            public void onFailure(Call call, IOException iOException) {
                Intrinsics.checkNotNullParameter(call, "call");
                Intrinsics.checkNotNullParameter(iOException, "e");
            }

            @Override
            public void onResponse(Call call, Response response) {
                Intrinsics.checkNotNullParameter(call, "call");
                Intrinsics.checkNotNullParameter(response, "response");
                try {
                    ResponseBody body = response.body();
                    Intrinsics.checkNotNull(body);
                    JSONObject result = new JSONObject(body.string());
                    String text;
                    if (result.get("target") instanceof JSONArray) {
                        JSONArray jsonArray = result.getJSONArray("target");
                        text = "";
                        int length = jsonArray.length();
                        for (int i = 0; i < length; i++) {
                            if (i != 0) {
                                text = text + " ";
                            }
                            text = text + jsonArray.getString(i);
                        }
                    } else {
                        text = result.getString("target");
                    }
                    VoiceSettingsViewModel.targetTextLive(VoiceSettingsViewModel.this).postValue(text);
                }
                catch (Exception exception) {}
            }
        });
    }

    public final MutableLiveData getSourceText() {
        return this.sourceTextState;
    }

    public final MutableLiveData getTargetText() {
        return this.targetTextState;
    }

    public final MutableLiveData getSpeedLabel() {
        return this.speedLabelState;
    }

    public final MutableLiveData getVoice() {
        return this.voiceState;
    }

    /**
     * buildSpeedOptions must run before updateSpeedLabel, which reads the flags it sets.
     * translatePreview only starts requests, so the texts fill in later, and a JSONException from
     * it stops every step after it.
     */
    public final void refresh() throws JSONException {
        this.translatePreview();
        this.updateAccentNames();
        this.buildSpeedOptions();
        this.updateSpeedLabel();
        this.buildVoiceOptions();
        this.updateDialogueSettings();
    }

    /**
     * Delegates to the no-arg constructor for the LiveData, then sets context, the shared
     * DialogueSetManager, a CommonSpeaker and the preview text. It does not call refresh, so lists
     * and LiveData stay empty until refresh or reload runs.
     */
    public VoiceSettingsViewModel(Context context) {
        this();
        this.context = context;
        this.dialogueSetManager = DialogueSetManager.Companion.getInstance();
        this.commonSpeaker = new CommonSpeaker(context);
        this.previewText = context.getResources().getString(R.string.pronunciation_preview_text);
    }

    /**
     * Tracks one preview playback, posting true to the chosen side's speaking flag when speech
     * begins and false when it completes.
     */
    static final class PlaybackStateListener
    implements SynthesizerListener {
        final VoiceSettingsViewModel viewModel;
        final boolean source;

        PlaybackStateListener(boolean source, VoiceSettingsViewModel viewModel) {
            this.source = source;
            this.viewModel = viewModel;
        }

        @Override
        public void onSpeakBegin() {
            if (this.source) {
                VoiceSettingsViewModel.sourceSpeakingLive(this.viewModel).postValue(true);
                return;
            }
            VoiceSettingsViewModel.targetSpeakingLive(this.viewModel).postValue(true);
        }

        @Override
        public void onCompleted() {
            if (this.source) {
                VoiceSettingsViewModel.sourceSpeakingLive(this.viewModel).postValue(false);
                return;
            }
            VoiceSettingsViewModel.targetSpeakingLive(this.viewModel).postValue(false);
        }
    }
}
