/*
 * Drives a text-translation screen. It records a new history entry, sends the text to the EvvaBex
 * translator and moves the screen between the input, translating, result and history views.
 * History comes from the TranslationHistory singleton. Every publish drops entries without
 * translate data and reverses the rest. currentIndex carries a pending selection: a successful
 * translation sets it to 0, and reloadHistory or syncHistory then selects that item of the
 * unfiltered list, switches to the result view and resets the index to -1. Each exposed LiveData
 * is a read-only view of a private MutableLiveData.
 */
package app.translate;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.evvabex.activity.interpreter.Listener.SynthesizerListener;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.interpreter.session.TextWords;
import com.evvabex.activity.interpreter.speaker.CommonSpeaker;
import com.evvabex.activity.interpreter.translator.SplashModeTranslateCallback;
import com.evvabex.activity.model.AiModel;
import com.evvabex.activity.model.Information;
import com.evvabex.activity.utils.LanguageManager;
import com.evvabex.activity.utils.InformationFactory;
import com.evvabex.activity.utils.TranslationHistory;
import com.evvabex.activity.utils.AppSession;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;

public final class TranslationViewModel2 extends ViewModel {

    private final Context context;

    /**
     * Decides which of the four ViewState screens is visible.
     */
    private final MutableLiveData<ViewState> mutableShowState;

    private final LiveData<ViewState> showState;

    private final MutableLiveData<List<Information>> mutableHistory;

    private final LiveData<List<Information>> history;

    private final MutableLiveData<String> mutableInput;

    private final LiveData<String> inputText;

    /**
     * Text shown while waiting for a translation. It is set to "--" on error and cleared when the
     * history page opens.
     */
    private final MutableLiveData<String> mutableTranslating;

    private final LiveData<String> translating;

    /**
     * Pending selection index into TranslationHistory's unfiltered items; -1 means none is
     * pending.
     */
    private int currentIndex;

    /**
     * Null means nothing is selected, which is what showHistoryPage posts.
     */
    private final MutableLiveData<Information> mutableSelected;

    private final LiveData<Information> selectedItem;
    /**
     * Created from the context in the constructor and used by speak and stopSpeaking.
     */
    private CommonSpeaker speaker;

    public TranslationViewModel2(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "context");
        this.context = ctx;
        this.mutableShowState = new MutableLiveData<>();
        this.showState = this.mutableShowState;
        this.mutableHistory = new MutableLiveData<>();
        this.history = this.mutableHistory;
        this.mutableInput = new MutableLiveData<>();
        this.inputText = this.mutableInput;
        this.mutableTranslating = new MutableLiveData<>();
        this.translating = this.mutableTranslating;
        this.currentIndex = -1;
        this.mutableSelected = new MutableLiveData<>();
        this.selectedItem = this.mutableSelected;
        this.speaker = new CommonSpeaker(ctx);
    }

    /**
     * Static accessors used by the anonymous translate listener.
     */
    public static final MutableLiveData access$getMutableTranslating$p(
            TranslationViewModel2 $this) {
        return $this.mutableTranslating;
    }

    public static final MutableLiveData access$getMutableShowState$p(
            TranslationViewModel2 $this) {
        return $this.mutableShowState;
    }

    public static final void access$setCurrentIndex$p(TranslationViewModel2 $this, int index) {
        $this.currentIndex = index;
    }

    public final LiveData<List<Information>> getHistory() {
        return this.history;
    }

    public final LiveData<String> getInputText() {
        return this.inputText;
    }

    public final LiveData<Information> getSelectedItem() {
        return this.selectedItem;
    }

    public final LiveData<String> getTranslating() {
        return this.translating;
    }

    public final LiveData<ViewState> getShowState() {
        return this.showState;
    }

    public final void setShowState(ViewState type) {
        Intrinsics.checkNotNullParameter(type, "type");
        // postValue may be called from any thread. When several posts arrive before the main
        // thread runs, only the last one is delivered.
        this.mutableShowState.postValue(type);
    }

    /**
     * Republishes the items TranslationHistory already holds, without reloading them as
     * reloadHistory does.
     */
    public final void syncHistory() {
        // Skip records whose translateData is null.
        List<Information> filtered = new ArrayList<>();
        for (Information r :
                (List<Information>) TranslationHistory.Companion.getInstance().getItems()) {
            if (r.getTranslateData() != null) {
                filtered.add(r);
            }
        }
        // Example: items [A, B, C] where B has no translate data are published as [C, A].
        this.mutableHistory.postValue(CollectionsKt.toMutableList((Collection) CollectionsKt.reversed(filtered)));

        // The index addresses the unfiltered, unreversed items, not the published list. It is
        // reset to -1 after use, so the selection happens only once.
        if (this.currentIndex >= 0
                && this.currentIndex
                        < TranslationHistory.Companion.getInstance().getItems().size()) {
            this.mutableSelected.postValue(
                    (Information)
                            TranslationHistory.Companion.getInstance()
                                    .getItems()
                                    .get(this.currentIndex));
            this.setShowState(ViewState.showResult);
            this.currentIndex = -1;
        }
    }

    // Publishes the filtered history only when more records were loaded.
    public final void refreshHistoryIfNonEmpty() {
        // Unlike syncHistory and reloadHistory, this does not apply a pending currentIndex.
        if (TranslationHistory.Companion.getInstance().loadMore() > 0) {
            List<Information> filtered = new ArrayList<>();
            for (Information record :
                    (List<Information>) TranslationHistory.Companion.getInstance().getItems()) {
                if (record.getTranslateData() != null) {
                    filtered.add(record);
                }
            }
            this.mutableHistory.postValue(CollectionsKt.toMutableList((Collection) CollectionsKt.reversed(filtered)));
        }
    }

    public final void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    public final void translate(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        try {
            // The new record's time serves as the id that links the request, the TextWords and the
            // history entry.
            Information information = InformationFactory.createEmptyInformation();

            long thisRecordID = information.getTime();
            TextWords textWords = new TextWords();
            textWords.setSource(text);
            textWords.setTime(thisRecordID);
            AiModel mAiModel =
                    AppSession.Companion.getInstance().getTextAiModel();
            // aiType 1 is set only when a text model exists and its glossary flag is not 1;
            // otherwise TextWords keeps its own value.
            if (mAiModel != null && mAiModel.getGlossaryEnable() != 1) {
                textWords.setAiType(1);
            }

            // Inserted at the front before the request, so the pending entry is index 0 until the
            // history is reloaded.
            TranslationHistory.Companion.getInstance().getItems().add(0, information);

            EvvaBex.getInstance()
                    .transText(
                            text,
                            Long.valueOf(thisRecordID),
                            new SplashModeTranslateCallback(
                                    textWords,
                                    new SplashModeTranslateCallback.TranslateListener() {
                                        @Override
                                        public void onTranslateError() {
                                            // Error path: the translating text becomes "--" and
                                            // the result screen shows, with no history reload.
                                            TranslationViewModel2
                                                    .access$getMutableTranslating$p(
                                                            TranslationViewModel2.this)
                                                    .postValue("--");
                                            TranslationViewModel2
                                                    .access$getMutableShowState$p(
                                                            TranslationViewModel2.this)
                                                    .postValue(ViewState.showResult);
                                        }

                                        @Override
                                        public void onTranslateResult(TextWords words) {
                                            // A null result changes nothing, so the screen stays
                                            // in the translating state.
                                            if (words != null) {
                                                TranslationHistory.Companion.getInstance()
                                                        .addTextWords(words);
                                                // Index 0 makes the reload below select the first
                                                // reloaded item and switch to the result screen.
                                                TranslationViewModel2.access$setCurrentIndex$p(
                                                        TranslationViewModel2.this, 0);
                                                TranslationViewModel2.this.reloadHistory();
                                            }
                                        }
                                    }));
            // setValue applies the translating state at once and must run on the main thread.
            // States posted later by the callback replace it when they are delivered.
            this.mutableShowState.setValue(ViewState.showTranslateing);
        } catch (Exception e) {
            // Exceptions are only printed. One thrown before the state update leaves the screen
            // state as it was.
            e.printStackTrace();
        }
    }

    public final void reloadHistory() {
        // Reloads the items from their source first, then filters, publishes and applies any
        // pending index as syncHistory does.
        TranslationHistory.Companion.getInstance().clearAndReload();
        List<Information> filtered = new ArrayList<>();
        for (Information r :
                (List<Information>) TranslationHistory.Companion.getInstance().getItems()) {
            if (r.getTranslateData() != null) {
                filtered.add(r);
            }
        }
        this.mutableHistory.postValue(CollectionsKt.toMutableList((Collection) CollectionsKt.reversed(filtered)));
        if (this.currentIndex >= 0
                && this.currentIndex
                        < TranslationHistory.Companion.getInstance().getItems().size()) {
            this.mutableSelected.postValue(
                    (Information)
                            TranslationHistory.Companion.getInstance()
                                    .getItems()
                                    .get(this.currentIndex));
            this.setShowState(ViewState.showResult);
            this.currentIndex = -1;
        }
    }

    // Speaks the text in the first or second language mode with its accent.
    public final void speak(
            String text, boolean isSource, SynthesizerListener listener) {
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(listener, "listener");
        CommonSpeaker commonSpeaker = this.speaker;
        // isSource picks language mode 1 and false picks mode 2, for both the code and the accent.
        String languageCode =
                isSource
                        ? LanguageManager.Companion.getInstance().getLanguageMode1()
                                .getLanguage_code()
                        : LanguageManager.Companion.getInstance().getLanguageMode2()
                                .getLanguage_code();
        // A null code or accent throws here, before anything is spoken.
        Intrinsics.checkNotNull(languageCode);
        String accent =
                isSource
                        ? LanguageManager.Companion.getInstance().getLanguageMode1()
                                .getAccent_value()
                        : LanguageManager.Companion.getInstance().getLanguageMode2()
                                .getAccent_value();
        Intrinsics.checkNotNull(accent);
        commonSpeaker.speak(text, languageCode, accent, listener);
    }

    public final void selectItem(Information clickItem) {
        Intrinsics.checkNotNullParameter(clickItem, "clickItem");
        // The selection and the result screen are posted separately, and observers receive them
        // when the main thread handles the posts.
        this.mutableSelected.postValue(clickItem);
        this.mutableShowState.postValue(ViewState.showResult);
    }

    public final void showHistoryPage() {
        // The reload may post showResult for a pending index, but showHistory is posted after it,
        // so the later value replaces it.
        this.reloadHistory();
        this.mutableTranslating.postValue("");
        this.mutableSelected.postValue(null);
        this.mutableShowState.postValue(ViewState.showHistory);
    }

    /**
     * Accepts null input, unlike showInputWithText which rejects null; both post the text and then
     * the input screen.
     */
    public final void showInput(String input) {
        this.mutableInput.postValue(input);
        this.mutableShowState.postValue(ViewState.showInput);
    }

    public final void showInputWithText(String input) {
        Intrinsics.checkNotNullParameter(input, "input");
        this.mutableInput.postValue(input);
        this.mutableShowState.postValue(ViewState.showInput);
    }

    public final void stopSpeaking() {
        this.speaker.stop();
    }

    /**
     * The four screens switched through showState, with showTranslateing covering the wait for a
     * result.
     */
    public enum ViewState {
        showHistory,
        showInput,
        showTranslateing,
        showResult;

        private static final EnumEntries<ViewState> $ENTRIES =
                EnumEntriesKt.enumEntries(values());
    }
}
