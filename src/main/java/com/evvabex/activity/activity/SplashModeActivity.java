/*
 * Drives a translation screen that moves between four states held by TranslationViewModel2: the
 * history list, text input, a translation in progress and the finished result. onCreate finds the
 * views, wires listeners, then builds the view model and observes its LiveData. Each observer
 * feeds a static helper that updates views, and user actions push back through the view model with
 * calls such as translate, showHistoryPage, selectItem and speak. The record on screen lives in
 * currentInformation and drives speaking, rating and the more menu. The nested callback classes
 * reach into the package-visible fields, and the language and AI model labels come from
 * LanguageManager and AppSession.
 */
package com.evvabex.activity.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.main.popwindow.TranslationSettingWindow;
import com.evvabex.activity.model.AiModel;
import com.evvabex.activity.model.CLanguage;
import com.evvabex.activity.model.Glossary;
import com.evvabex.activity.model.Information;
import com.evvabex.activity.model.TranslateData;
import com.evvabex.activity.utils.LanguageManager;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.utils.StringUtils;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.AppSession;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.CLinearLayoutManager;
import com.evvabex.activity.view.CustomInputView;
import com.evvabex.activity.view.DrawableTextView;
import com.evvabex.activity.view.ReadAloudButton;
import com.facebook.drawee.view.SimpleDraweeView;

import app.adapter.HistoryAdapter2;
import app.adapter2.DelegateAdapter;
import app.aimode.AiModePopup;
import app.dialogue.ItemPopupMenu;
import app.translate.TranslationViewModel2;

import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import popup.LanguageDirectionPopup2;

public final class SplashModeActivity extends BaseActivity {
    public static final int $stable = 8;
    /**
     * True from the moment onScrolled asks for more history until onHistoryChanged delivers a
     * list. While it is set, further scrolling past the end sends no new request from onScrolled.
     */
    private boolean loadingMore;
    /**
     * Text passed in the input extra. When non-empty, initViewModel opens the input state with it
     * and focuses the editor.
     */
    private String input;
    /**
     * Key of the language pair whose names are on screen. updateLanguagePair rewrites the two
     * labels only when the manager's key differs from it. It starts null, so the first call writes
     * them unless the manager's key is also null.
     */
    private String languageKey;
    /**
     * Null until initViewModel runs in onCreate. Readers here and in the nested callbacks check it
     * for null before use.
     */
    TranslationViewModel2 translateViewModel;
    /**
     * These view fields are filled by initView and can be null if the layout lacks the id, so
     * their uses are null-checked.
     */
    private Group contentGroup;
    private TextView translateButton;
    private TextView waitingView;
    private TextView contentView;
    EditText inputEdit;
    private ImageView cleanIcon;
    private ConstraintLayout inputLayout;
    private ConstraintLayout historyLayout;
    /**
     * Record last accepted by applyInformation; the two speak buttons, the more menu and the
     * rating icons act on it. It stays null until a record with TranslateData arrives.
     */
    private Information currentInformation;
    /**
     * Snapshot of the language pair taken by updateLanguagePair. showLanguageSelector compares a
     * new choice against it to decide whether a shown result must be translated again.
     */
    private CLanguage currentLanguage1;
    private CLanguage currentLanguage2;
    /**
     * Written by onScrolled and read by onScrollStateChanged, so the idle check uses the position
     * from the latest scroll event.
     */
    private int firstVisiblePosition;
    /**
     * Each lazy view is looked up with findViewById on its first get and then cached, so none of
     * them may be read before setContentView in onCreate.
     */
    private final Lazy backIcon = LazyKt.lazy(() -> findBackIcon(this));
    private final Lazy editCleanButton = LazyKt.lazy(() -> findEditCleanButton(this));
    private final Lazy editCopyButton = LazyKt.lazy(() -> findEditCopyButton(this));
    private final Lazy editSpeakButton = LazyKt.lazy(() -> findEditSpeakButton(this));
    private final Lazy editSpeakAnimation = LazyKt.lazy(() -> findEditSpeakAnimation(this));
    private final Lazy sourceLanguageView = LazyKt.lazy(() -> findSourceLanguageView(this));
    private final Lazy targetLanguageView = LazyKt.lazy(() -> findTargetLanguageView(this));
    private final Lazy languageLayout = LazyKt.lazy(() -> findLanguageLayout(this));
    private final Lazy transModeText = LazyKt.lazy(() -> findTransModeText(this));
    private final Lazy transModeIcon = LazyKt.lazy(() -> findTransModeIcon(this));
    private final Lazy transModeLayout = LazyKt.lazy(() -> findTransModeLayout(this));
    private final Lazy transModeSetText = LazyKt.lazy(() -> findTransModeSetText(this));
    private final Lazy evaluateLayout = LazyKt.lazy(() -> findEvaluateLayout(this));
    private final Lazy noRecordsView = LazyKt.lazy(() -> findNoRecordsView(this));
    private final Lazy itemLayout = LazyKt.lazy(() -> findItemLayout(this));
    private final Lazy copyButton = LazyKt.lazy(() -> findCopyButton(this));
    private final Lazy downIcon = LazyKt.lazy(() -> findDownIcon(this));
    private final Lazy historyList = LazyKt.lazy(() -> findHistoryList(this));
    private final Lazy likeIcon = LazyKt.lazy(() -> findLikeIcon(this));
    private final Lazy moreButton = LazyKt.lazy(() -> findMoreButton(this));
    private final Lazy speakButton = LazyKt.lazy(() -> findSpeakButton(this));
    private final Lazy speakAnimation = LazyKt.lazy(() -> findSpeakAnimation(this));
    /**
     * Index from the words_position extra, or -1 when absent. initViewModel passes it to
     * setCurrentIndex.
     */
    private int selectPosition = -1;
    /**
     * Shared by the history list and its scroll listener, which reads the child count, item count
     * and first visible position from it.
     */
    private final LinearLayoutManager layoutManager = new CLinearLayoutManager(this, 1, true);
    /**
     * One popup serves both the result's more button and the history rows. setMenuListener swaps
     * in the matching callback before each show, so a stale callback never answers for a different
     * record.
     */
    private final Lazy resultMenu = LazyKt.lazy(() -> createResultMenu(this));
    /**
     * Package-visible so HistoryItemCallback can bounds-check and remove rows. Its items are
     * replaced as a whole in onHistoryChanged.
     */
    final HistoryAdapter2 historyAdapter = new HistoryAdapter2(this);
    /**
     * Built on first use with a ModelChangeListener, so a selection in the popup refreshes the
     * model labels and may retranslate.
     */
    private final Lazy aiModelSettingWindow = LazyKt.lazy(() -> createAiModelSettingWindow(this));

    private final RecyclerView getHistoryList() {
        return (RecyclerView) this.historyList.getValue();
    }

    private final ConstraintLayout getItemLayout() {
        return (ConstraintLayout) this.itemLayout.getValue();
    }

    private final ImageView getLikeIcon() {
        return (ImageView) this.likeIcon.getValue();
    }

    private final ItemPopupMenu getResultMenu() {
        return (ItemPopupMenu) this.resultMenu.getValue();
    }

    private final ImageView getDownIcon() {
        return (ImageView) this.downIcon.getValue();
    }

    private final LinearLayout getEvaluateLayout() {
        return (LinearLayout) this.evaluateLayout.getValue();
    }

    /**
     * Package-visible so HistoryItemCallback can toggle the empty-history view after a delete.
     */
    final DrawableTextView getNoRecordsView() {
        return (DrawableTextView) this.noRecordsView.getValue();
    }

    private final LinearLayout getCopyButton() {
        return (LinearLayout) this.copyButton.getValue();
    }

    private final LinearLayout getMoreButton() {
        return (LinearLayout) this.moreButton.getValue();
    }

    private final LinearLayout getSpeakButton() {
        return (LinearLayout) this.speakButton.getValue();
    }

    /**
     * Package-visible for ResultSpeakListener, which plays and stops this animation around speech
     * of the translation.
     */
    final ReadAloudButton getSpeakAnimation() {
        return (ReadAloudButton) this.speakAnimation.getValue();
    }

    /**
     * Creates the view model and binds it to the screen. The index and the history state are set
     * before any observer is attached. LiveData hands its latest value to a lifecycle observer
     * once the activity is active, so the first delivery already reflects those settings. A
     * non-empty input extra then switches to input, after which five observers are registered,
     * syncHistory runs, and the paging scroll listener is added.
     */
    private final void initViewModel() {
        TranslationViewModel2 translateViewModel2 = new TranslationViewModel2(this);
        this.translateViewModel = translateViewModel2;
        // selectPosition must already hold the intent extra here, which is why onCreate reads the
        // extras before calling this.
        translateViewModel2.setCurrentIndex(this.selectPosition);
        TranslationViewModel2 translationViewModel2 = this.translateViewModel;
        if (translationViewModel2 != null) {
            translationViewModel2.setShowState(TranslationViewModel2.ViewState.showHistory);
        }
        // TextUtils.isEmpty treats null and the empty string alike, so a missing extra leaves the
        // history state in place.
        if (!TextUtils.isEmpty(this.input)) {
            TranslationViewModel2 translationViewModel22 = this.translateViewModel;
            if (translationViewModel22 != null) {
                translationViewModel22.showInput(this.input);
            }
            EditText editText = this.inputEdit;
            if (editText != null) {
                editText.requestFocus();
            }
        }
        TranslationViewModel2 translationViewModel23 = this.translateViewModel;
        if (translationViewModel23 != null) {
            LiveData showState = translationViewModel23.getShowState();
            if (showState != null) {
                // Each observer is tied to this activity's lifecycle and forwards to a static
                // helper that receives the activity explicitly.
                showState.observe(this, new SplashModeActivity$LiveDataObserver(v1 -> onViewStateChanged(this, (TranslationViewModel2.ViewState) v1)));
            }
        }
        TranslationViewModel2 translationViewModel24 = this.translateViewModel;
        if (translationViewModel24 != null) {
            LiveData history = translationViewModel24.getHistory();
            if (history != null) {
                // History updates reset loadingMore and refill the adapter in onHistoryChanged.
                history.observe(this, new SplashModeActivity$LiveDataObserver(v1 -> onHistoryChanged(this, (List) v1)));
            }
        }
        TranslationViewModel2 translationViewModel25 = this.translateViewModel;
        if (translationViewModel25 != null) {
            LiveData translateTextLiveData = translationViewModel25.getTranslating();
            if (translateTextLiveData != null) {
                translateTextLiveData.observe(this, new SplashModeActivity$LiveDataObserver(v1 -> updateTranslateText(this, (String) v1)));
            }
        }
        TranslationViewModel2 translationViewModel26 = this.translateViewModel;
        if (translationViewModel26 != null) {
            LiveData inputTextLiveData = translationViewModel26.getInputText();
            if (inputTextLiveData != null) {
                inputTextLiveData.observe(this, new SplashModeActivity$LiveDataObserver(v1 -> updateInputText(this, (String) v1)));
            }
        }
        TranslationViewModel2 translationViewModel27 = this.translateViewModel;
        if (translationViewModel27 != null) {
            LiveData translating = translationViewModel27.getSelectedItem();
            if (translating != null) {
                // Selected records go through applyInformation, which ignores records without
                // TranslateData.
                translating.observe(this, new SplashModeActivity$LiveDataObserver(v1 -> applyInformation(this, (Information) v1)));
            }
        }
        TranslationViewModel2 translationViewModel28 = this.translateViewModel;
        if (translationViewModel28 != null) {
            translationViewModel28.syncHistory();
        }
        RecyclerView historyView = getHistoryList();
        if (historyView != null) {
            // load more history once the end of the list comes into view
            historyView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // This path ignores loadingMore, so every stop near
                    // the end asks for another page. Example: 10 children, first visible 40 and 51
                    // items gives 10 + 40 = 50 >= 50, which counts as the end.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        int childCount = SplashModeActivity.this.layoutManager.getChildCount();
                        int itemCount = SplashModeActivity.this.layoutManager.getItemCount();
                        if (childCount + SplashModeActivity.this.firstVisiblePosition >= itemCount - 1) {
                            TranslationViewModel2 translateViewModel = SplashModeActivity.this.translateViewModel;
                            if (translateViewModel != null) {
                                translateViewModel.refreshHistoryIfNonEmpty();
                            }
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    SplashModeActivity splashModeActivity = SplashModeActivity.this;
                    // The first visible index is stored on every scroll so the idle check can
                    // reuse it.
                    splashModeActivity.firstVisiblePosition = splashModeActivity.layoutManager.findFirstVisibleItemPosition();
                    int childCount = SplashModeActivity.this.layoutManager.getChildCount();
                    int itemCount = SplashModeActivity.this.layoutManager.getItemCount();
                    // Fires when the visible children plus the first visible index reach the
                    // second-to-last item. For example, 8 children, first visible 12 and 21 items
                    // gives 20 >= 20. loadingMore then blocks further requests from here until the
                    // next history list arrives.
                    if (!SplashModeActivity.this.loadingMore && childCount + SplashModeActivity.this.firstVisiblePosition >= itemCount - 1) {
                        SplashModeActivity.this.loadingMore = true;
                        TranslationViewModel2 translateViewModel = SplashModeActivity.this.translateViewModel;
                        if (translateViewModel != null) {
                            translateViewModel.refreshHistoryIfNonEmpty();
                        }
                    }
                }
            });
        }
    }

    /**
     * Maps each view state to panel visibility. A null state throws
     * NoWhenBranchMatchedException, so showState must never carry null.
     */
    private static final Unit onViewStateChanged(SplashModeActivity splashModeActivity, TranslationViewModel2.ViewState state) {
        if (state == null) {
            throw new NoWhenBranchMatchedException();
        }
        switch (state) {
            // History: clears the editor, hides the result and the translate button, shows the
            // list, hides the keyboard and scrolls to the last adapter item. With an empty adapter
            // the index passed is -1.
            case showHistory:
                EditText inputEdit = splashModeActivity.inputEdit;
                if (inputEdit != null) {
                    inputEdit.setText("");
                }
                Group contentGroup = splashModeActivity.contentGroup;
                if (contentGroup != null) {
                    contentGroup.setVisibility(View.GONE);
                }
                TextView translateButton = splashModeActivity.translateButton;
                if (translateButton != null) {
                    translateButton.setVisibility(View.GONE);
                }
                ConstraintLayout historyLayout = splashModeActivity.historyLayout;
                if (historyLayout != null) {
                    historyLayout.setVisibility(View.VISIBLE);
                }
                KeyboardUtils2.hideKeyboard(splashModeActivity);
                int historyCount = splashModeActivity.historyAdapter.getItems().size();
                splashModeActivity.getHistoryList().scrollToPosition(historyCount - 1);
                ConstraintLayout inputLayout = splashModeActivity.inputLayout;
                if (inputLayout != null) {
                    inputLayout.setBackgroundResource(R.drawable.edittext_layout_green_card_bg_r12);
                }
                break;
            // Input: the translate button appears and the list hides. The button is styled active
            // only when the editor already holds text; otherwise it keeps the styling set by the
            // focus and text listeners.
            case showInput:
                TextView translateButton2 = splashModeActivity.translateButton;
                if (translateButton2 != null) {
                    translateButton2.setVisibility(View.VISIBLE);
                }
                Group contentGroup2 = splashModeActivity.contentGroup;
                if (contentGroup2 != null) {
                    contentGroup2.setVisibility(View.GONE);
                }
                ConstraintLayout historyLayout2 = splashModeActivity.historyLayout;
                if (historyLayout2 != null) {
                    historyLayout2.setVisibility(View.GONE);
                }
                EditText inputText = splashModeActivity.inputEdit;
                if (!TextUtils.isEmpty(inputText != null ? inputText.getText() : null)) {
                    TextView translateButton3 = splashModeActivity.translateButton;
                    if (translateButton3 != null) {
                        translateButton3.setBackgroundResource(R.drawable.green_radius24_but);
                    }
                    TextView textView = splashModeActivity.translateButton;
                    if (textView != null) {
                        textView.setTextColor(ContextCompat.getColor(splashModeActivity, R.color.white));
                    }
                    TextView textView2 = splashModeActivity.translateButton;
                    if (textView2 != null) {
                        textView2.setClickable(true);
                    }
                    break;
                }
                break;
            // Translating: the result area shows the waiting text instead of the translation.
            // setActionButtonsAlpha(false) dims the speak, copy and more buttons and the rating
            // row.
            case showTranslateing:
                Group contentGroup3 = splashModeActivity.contentGroup;
                if (contentGroup3 != null) {
                    contentGroup3.setVisibility(View.VISIBLE);
                }
                TextView translateButton4 = splashModeActivity.translateButton;
                if (translateButton4 != null) {
                    translateButton4.setVisibility(View.GONE);
                }
                TextView waitingView2 = splashModeActivity.waitingView;
                if (waitingView2 != null) {
                    waitingView2.setVisibility(View.VISIBLE);
                }
                TextView contentView2 = splashModeActivity.contentView;
                if (contentView2 != null) {
                    contentView2.setVisibility(View.GONE);
                }
                ConstraintLayout historyLayout3 = splashModeActivity.historyLayout;
                if (historyLayout3 != null) {
                    historyLayout3.setVisibility(View.GONE);
                }
                LinearLayout linearLayout = splashModeActivity.getEvaluateLayout();
                if (linearLayout != null) {
                    linearLayout.setVisibility(View.VISIBLE);
                }
                splashModeActivity.setActionButtonsAlpha(false);
                break;
            // Result: the translation replaces the waiting text, the editor drops focus and its
            // clear icon, and the input card gets the flat background. The action buttons return
            // to full opacity.
            case showResult:
                Group contentGroup4 = splashModeActivity.contentGroup;
                if (contentGroup4 != null) {
                    contentGroup4.setVisibility(View.VISIBLE);
                }
                TextView translateButton5 = splashModeActivity.translateButton;
                if (translateButton5 != null) {
                    translateButton5.setVisibility(View.GONE);
                }
                TextView waitingView3 = splashModeActivity.waitingView;
                if (waitingView3 != null) {
                    waitingView3.setVisibility(View.GONE);
                }
                TextView contentView3 = splashModeActivity.contentView;
                if (contentView3 != null) {
                    contentView3.setVisibility(View.VISIBLE);
                }
                ConstraintLayout historyLayout4 = splashModeActivity.historyLayout;
                if (historyLayout4 != null) {
                    historyLayout4.setVisibility(View.GONE);
                }
                EditText editText = splashModeActivity.inputEdit;
                if (editText != null) {
                    editText.clearFocus();
                }
                ImageView imageView = splashModeActivity.cleanIcon;
                if (imageView != null) {
                    imageView.setVisibility(View.GONE);
                }
                ConstraintLayout inputLayout2 = splashModeActivity.inputLayout;
                if (inputLayout2 != null) {
                    inputLayout2.setBackgroundResource(R.drawable.bottom_edittext_copy_button_r16_f0);
                }
                splashModeActivity.setActionButtonsAlpha(true);
                break;
            // Reached only by an enum constant not handled above, which throws the same way as a
            // null state.
            default:
                throw new NoWhenBranchMatchedException();
        }
        return Unit.INSTANCE;
    }

    /**
     * Null or empty lists show the no-records view; any other list hides it. The list must not be
     * null, because checkNotNull throws after the view is already updated. loadingMore is cleared
     * before the adapter is refilled, and the list then scrolls to its last item, for example
     * index 9 for ten records.
     */
    private static final Unit onHistoryChanged(SplashModeActivity splashModeActivity, List list) {
        if (list != null && list.size() != 0) {
            splashModeActivity.getNoRecordsView().setVisibility(View.GONE);
        } else {
            splashModeActivity.getNoRecordsView().setVisibility(View.VISIBLE);
        }
        splashModeActivity.loadingMore = false;
        HistoryAdapter2 historyAdapter2 = splashModeActivity.historyAdapter;
        Intrinsics.checkNotNull(list);
        historyAdapter2.setItems(list);
        splashModeActivity.getHistoryList().scrollToPosition(list.size() - 1);
        return Unit.INSTANCE;
    }

    /**
     * Mirrors the translating LiveData into the result text view, passing a null string straight
     * to setText.
     */
    private static final Unit updateTranslateText(SplashModeActivity splashModeActivity, String s) {
        TextView textView = splashModeActivity.contentView;
        if (textView != null) {
            textView.setText(s);
        }
        return Unit.INSTANCE;
    }

    /**
     * Writes the view model's input text into the editor and puts the cursor at its end, for
     * example at 5 for a five-character string, or at 0 for null. Setting the text also runs the
     * editor's TextWatcher, which restyles the translate button.
     */
    private static final Unit updateInputText(SplashModeActivity splashModeActivity, String s) {
        TextView textView = splashModeActivity.inputEdit;
        if (textView != null) {
            textView.setText(s);
        }
        EditText editText = splashModeActivity.inputEdit;
        if (editText != null) {
            editText.setSelection(s != null ? s.length() : 0);
        }
        return Unit.INSTANCE;
    }

    /**
     * Accepts only records with TranslateData; anything else leaves currentInformation and the
     * views as they were. The rating row shows only while evaluated is 0, and the editor takes the
     * record's input. An empty translation is shown as --, which the result speak button treats as
     * nothing to read. Setting the editor text here also fires the TextWatcher.
     */
    private static final Unit applyInformation(SplashModeActivity splashModeActivity, Information information) {
        if (information != null && information.getTranslateData() != null) {
            splashModeActivity.currentInformation = information;
            TranslateData translateData = information.getTranslateData();
            if (translateData != null && translateData.getEvaluated() == 0) {
                splashModeActivity.getEvaluateLayout().setVisibility(View.VISIBLE);
            } else {
                splashModeActivity.getEvaluateLayout().setVisibility(View.GONE);
            }
            TextView inputEdit = splashModeActivity.inputEdit;
            if (inputEdit != null) {
                TranslateData translateData2 = information.getTranslateData();
                inputEdit.setText(translateData2 != null ? translateData2.getInputText() : null);
            }
            TextView contentView = splashModeActivity.contentView;
            if (contentView != null) {
                TranslateData translateData3 = information.getTranslateData();
                String translation;
                if (TextUtils.isEmpty(translateData3 != null ? translateData3.getTranslateText() : null)) {
                    translation = "--";
                } else {
                    TranslateData translateData4 = information.getTranslateData();
                    translation = translateData4 != null ? translateData4.getTranslateText() : null;
                }
                contentView.setText(translation);
            }
        }
        return Unit.INSTANCE;
    }

    private static final ItemPopupMenu createResultMenu(SplashModeActivity splashModeActivity) {
        return new ItemPopupMenu(splashModeActivity);
    }

    private static final DrawableTextView findNoRecordsView(SplashModeActivity splashModeActivity) {
        return (DrawableTextView) splashModeActivity.findViewById(R.id.no_records);
    }

    /**
     * false dims the speak, copy and more buttons and the rating row to 0.24 opacity while a
     * translation runs; true restores full opacity once the result is shown.
     */
    private final void setActionButtonsAlpha(boolean visible) {
        if (!visible) {
            getSpeakButton().setAlpha(0.24f);
            getCopyButton().setAlpha(0.24f);
            getMoreButton().setAlpha(0.24f);
            getEvaluateLayout().setAlpha(0.24f);
            return;
        }
        getSpeakButton().setAlpha(1.0f);
        getCopyButton().setAlpha(1.0f);
        getMoreButton().setAlpha(1.0f);
        getEvaluateLayout().setAlpha(1.0f);
    }

    /**
     * Package-visible so ModelChangeListener can call it. It fills the model icon and name from
     * AppSession's text AI model, falling back to empty strings when there is no model or the
     * field is null. The glossary label ends visible only when the model has glossaryEnable 1, the
     * user is VIP, and either the common dictionary has an icon or the custom dictionary has a
     * name. For example, enabled, VIP, no common icon and a custom name shows it, while a non-VIP
     * user never sees it.
     */
    final void refreshAiModel() {
        SimpleDraweeView transModeIcon = getTransModeIcon();
        AppSession.Companion companion = AppSession.Companion;
        AiModel textAiModel = companion.getInstance().getTextAiModel();
        String modelName = "";
        String modelIcon;
        if (textAiModel == null || (modelIcon = textAiModel.getModelIcon()) == null) {
            modelIcon = "";
        }
        transModeIcon.setImageURI(modelIcon);
        DrawableTextView transModeText = getTransModeText();
        AiModel textAiModel2 = companion.getInstance().getTextAiModel();
        if (textAiModel2 != null) {
            String showName = textAiModel2.getShowName(this);
            if (showName != null) {
                modelName = showName;
            }
        }
        transModeText.setText(modelName);
        getTransModeSetText().setVisibility(View.VISIBLE);
        AiModel textAiModel3 = companion.getInstance().getTextAiModel();
        if (textAiModel3 == null || textAiModel3.getGlossaryEnable() != 1) {
            getTransModeSetText().setVisibility(View.GONE);
        } else if (UserManager.getInstance().isVip()) {
            Glossary textCommonDict = companion.getInstance().getTextCommonDict();
            if (TextUtils.isEmpty(textCommonDict == null ? null : textCommonDict.getIcon())) {
                Glossary textCustomDict = companion.getInstance().getTextCustomDict();
                if (TextUtils.isEmpty(textCustomDict == null ? null : textCustomDict.getName())) {
                    getTransModeSetText().setVisibility(View.GONE);
                    return;
                }
            }
            getTransModeSetText().setText(R.string.terminology_database_enabled);
            getTransModeSetText().setVisibility(View.VISIBLE);
        } else {
            getTransModeSetText().setVisibility(View.GONE);
        }
    }

    /**
     * Opens the language popup preset from the stored languages. A choice is saved to
     * LanguageManager at once. When a result is on screen and either side differs from the last
     * snapshot, the editor text is translated again: a snapshot of en to fr and a choice of en to
     * de retranslates, while the same pair does not. updateLanguagePair runs in both cases to
     * refresh the labels and the snapshot.
     */
    private final void showLanguageSelector(boolean isLanguageMode1) {
        new LanguageDirectionPopup2(this, 0, new LanguageDirectionPopup2.LanguagesSelectedListener() {
            @Override
            public void onLanguagesSelected(CLanguage sourceLanguage, CLanguage targetLanguage) {
                String recordedSourceCode;
                LanguageManager.Companion.getInstance().setLanguageMode(sourceLanguage, targetLanguage);
                TranslationViewModel2 translateViewModel = SplashModeActivity.this.translateViewModel;
                TranslationViewModel2.ViewState value = null;
                LiveData showState;
                if (translateViewModel != null && (showState = translateViewModel.getShowState()) != null) {
                    value = (TranslationViewModel2.ViewState) showState.getValue();
                }
                if (value == TranslationViewModel2.ViewState.showResult) {
                    CLanguage currentLanguage1 = SplashModeActivity.this.getCurrentLanguage1();
                    String recordedTargetCode = null;
                    if (currentLanguage1 == null) {
                        recordedSourceCode = null;
                    } else {
                        recordedSourceCode = currentLanguage1.getLanguage_code();
                    }
                    // TextUtils.equals counts two nulls as equal, so a missing snapshot matches
                    // only a language whose code is also null.
                    if (TextUtils.equals(recordedSourceCode, sourceLanguage.getLanguage_code())) {
                        CLanguage currentLanguage2 = SplashModeActivity.this.getCurrentLanguage2();
                        if (currentLanguage2 != null) {
                            recordedTargetCode = currentLanguage2.getLanguage_code();
                        }
                        if (TextUtils.equals(recordedTargetCode, targetLanguage.getLanguage_code())) {
                            SplashModeActivity.this.updateLanguagePair();
                            return;
                        }
                    }
                    // The text sent is the editor's current contents. If inputEdit is null,
                    // String.valueOf turns it into the four-letter string null.
                    TranslationViewModel2 translateViewModel2 = SplashModeActivity.this.translateViewModel;
                    if (translateViewModel2 != null) {
                        EditText editText = SplashModeActivity.this.inputEdit;
                        translateViewModel2.translate(String.valueOf(editText != null ? editText.getText() : null));
                    }
                }
                SplashModeActivity.this.updateLanguagePair();
            }
        }).showWithStoredLanguages(isLanguageMode1);
    }

    private static final ConstraintLayout findItemLayout(SplashModeActivity splashModeActivity) {
        return (ConstraintLayout) splashModeActivity.findViewById(R.id.splash_mode_item_layout);
    }

    private static final LinearLayout findCopyButton(SplashModeActivity splashModeActivity) {
        return (LinearLayout) splashModeActivity.findViewById(R.id.translate_copy);
    }

    private static final ImageView findDownIcon(SplashModeActivity splashModeActivity) {
        return (ImageView) splashModeActivity.findViewById(R.id.translate_down_icon);
    }

    private static final AiModePopup createAiModelSettingWindow(SplashModeActivity splashModeActivity) {
        return new AiModePopup(splashModeActivity, new SplashModeActivity$ModelChangeListener(splashModeActivity));
    }

    private static final RecyclerView findHistoryList(SplashModeActivity splashModeActivity) {
        return (RecyclerView) splashModeActivity.findViewById(R.id.translate_history_recyclerview);
    }

    private static final ImageView findBackIcon(SplashModeActivity splashModeActivity) {
        return (ImageView) splashModeActivity.findViewById(R.id.back_iv);
    }

    private static final ImageView findLikeIcon(SplashModeActivity splashModeActivity) {
        return (ImageView) splashModeActivity.findViewById(R.id.translate_like_icon);
    }

    private static final LinearLayout findEditCleanButton(SplashModeActivity splashModeActivity) {
        return (LinearLayout) splashModeActivity.findViewById(R.id.bottom_edittext_clean);
    }

    private static final LinearLayout findMoreButton(SplashModeActivity splashModeActivity) {
        return (LinearLayout) splashModeActivity.findViewById(R.id.translate_more);
    }

    private static final LinearLayout findEditCopyButton(SplashModeActivity splashModeActivity) {
        return (LinearLayout) splashModeActivity.findViewById(R.id.bottom_edittext_copy);
    }

    private static final ReadAloudButton findSpeakAnimation(SplashModeActivity splashModeActivity) {
        return (ReadAloudButton) splashModeActivity.findViewById(R.id.translate_speak_animation);
    }

    private static final ReadAloudButton findEditSpeakAnimation(SplashModeActivity splashModeActivity) {
        return (ReadAloudButton) splashModeActivity.findViewById(R.id.bottom_edittext_speak_animation);
    }

    private static final LinearLayout findSpeakButton(SplashModeActivity splashModeActivity) {
        return (LinearLayout) splashModeActivity.findViewById(R.id.translate_speak);
    }

    private static final LinearLayout findEditSpeakButton(SplashModeActivity splashModeActivity) {
        return (LinearLayout) splashModeActivity.findViewById(R.id.bottom_edittext_speak);
    }

    /**
     * Rewrites the source and target labels only when the manager's pair key has changed since the
     * last call. It always refreshes the currentLanguage snapshot that showLanguageSelector
     * compares against.
     */
    private final void updateLanguagePair() {
        LanguageManager.Companion companion = LanguageManager.COMPANION;
        String languageModeKey = companion.getInstance().getLanguageModeKey();
        if (!TextUtils.equals(languageModeKey, this.languageKey)) {
            this.languageKey = languageModeKey;
            getSourceLanguageView().setText(companion.getInstance().getLanguageMode1().getLanguage_name());
            getTargetLanguageView().setText(companion.getInstance().getLanguageMode2().getLanguage_name());
        }
        this.currentLanguage1 = companion.getInstance().getLanguageMode1();
        this.currentLanguage2 = companion.getInstance().getLanguageMode2();
    }

    private static final TextView findSourceLanguageView(SplashModeActivity splashModeActivity) {
        return (TextView) splashModeActivity.findViewById(R.id.dialogue_language1);
    }

    private static final TextView findTargetLanguageView(SplashModeActivity splashModeActivity) {
        return (TextView) splashModeActivity.findViewById(R.id.dialogue_language2);
    }

    private static final LinearLayout findLanguageLayout(SplashModeActivity splashModeActivity) {
        return (LinearLayout) splashModeActivity.findViewById(R.id.dialogue_language_layout);
    }

    private static final DrawableTextView findTransModeText(SplashModeActivity splashModeActivity) {
        return (DrawableTextView) splashModeActivity.findViewById(R.id.dialogue_trans_mode);
    }

    private static final SimpleDraweeView findTransModeIcon(SplashModeActivity splashModeActivity) {
        return (SimpleDraweeView) splashModeActivity.findViewById(R.id.dialogue_trans_mode_icon);
    }

    private final DrawableTextView getTransModeText() {
        return (DrawableTextView) this.transModeText.getValue();
    }

    private final SimpleDraweeView getTransModeIcon() {
        return (SimpleDraweeView) this.transModeIcon.getValue();
    }

    private final LinearLayout getTransModeLayout() {
        return (LinearLayout) this.transModeLayout.getValue();
    }

    private final DrawableTextView getTransModeSetText() {
        return (DrawableTextView) this.transModeSetText.getValue();
    }

    /**
     * Caches the null-checked view fields and attaches the layout manager and adapter to the
     * history list. It must run before setListener, which wires listeners on these fields only
     * when they are non-null. The clear icon starts hidden until the editor has focus and text.
     */
    private final void initView() {
        this.contentGroup = (Group) findViewById(R.id.translate_content_group);
        this.translateButton = (TextView) findViewById(R.id.translate_button);
        this.waitingView = (TextView) findViewById(R.id.please_wait_moment);
        this.contentView = (TextView) findViewById(R.id.translate_content);
        this.inputEdit = (EditText) findViewById(R.id.translate_edittext);
        ImageView cleanIcon = (ImageView) findViewById(R.id.edittext_clean);
        this.cleanIcon = cleanIcon;
        if (cleanIcon != null) {
            cleanIcon.setVisibility(View.GONE);
        }
        this.inputLayout = (ConstraintLayout) findViewById(R.id.edittext_layout);
        this.historyLayout = (ConstraintLayout) findViewById(R.id.translate_history_layout);
        getHistoryList().setLayoutManager(this.layoutManager);
        getHistoryList().setAdapter(this.historyAdapter);
    }

    private static final LinearLayout findTransModeLayout(SplashModeActivity splashModeActivity) {
        return (LinearLayout) splashModeActivity.findViewById(R.id.dialogue_trans_mode_layout);
    }

    private static final DrawableTextView findTransModeSetText(SplashModeActivity splashModeActivity) {
        return (DrawableTextView) splashModeActivity.findViewById(R.id.dialogue_trans_mode_set);
    }

    private static final LinearLayout findEvaluateLayout(SplashModeActivity splashModeActivity) {
        return (LinearLayout) splashModeActivity.findViewById(R.id.evaluate_layout);
    }

    private final ImageView getBackIcon() {
        return (ImageView) this.backIcon.getValue();
    }

    private final LinearLayout getEditCleanButton() {
        return (LinearLayout) this.editCleanButton.getValue();
    }

    private final LinearLayout getEditCopyButton() {
        return (LinearLayout) this.editCopyButton.getValue();
    }

    private final LinearLayout getEditSpeakButton() {
        return (LinearLayout) this.editSpeakButton.getValue();
    }

    /**
     * Package-visible for InputSpeakListener, which plays and stops this animation around speech
     * of the input.
     */
    final ReadAloudButton getEditSpeakAnimation() {
        return (ReadAloudButton) this.editSpeakAnimation.getValue();
    }

    private final TextView getSourceLanguageView() {
        return (TextView) this.sourceLanguageView.getValue();
    }

    private final TextView getTargetLanguageView() {
        return (TextView) this.targetLanguageView.getValue();
    }

    /**
     * Wires every control on the screen. The handlers read translateViewModel, which initViewModel
     * creates afterwards, so they rely on running later on user events and still null-check it.
     */
    private final void setListener() {
        // Editor read-aloud toggle. A tap while its animation plays stops the animation and the
        // speech. Otherwise, with non-blank editor text and a current record, any result playback
        // is stopped first so that only one of the two animations runs, and then the record's
        // input is spoken through InputSpeakListener.
        getEditSpeakButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                if (SplashModeActivity.this.getEditSpeakAnimation().isPlaying()) {
                    SplashModeActivity.this.getEditSpeakAnimation().stop();
                    TranslationViewModel2 translationViewModel2 = SplashModeActivity.this.translateViewModel;
                    if (translationViewModel2 != null) {
                        translationViewModel2.stopSpeaking();
                    }
                } else if (!SplashModeActivity.this.getEditSpeakAnimation().isPlaying()) {
                    EditText inputEdit = SplashModeActivity.this.inputEdit;
                    if (!StringUtils.isBlank(String.valueOf(inputEdit != null ? inputEdit.getText() : null))) {
                        Information information = SplashModeActivity.this.currentInformation;
                        TranslateData translateData = information == null ? null : information.getTranslateData();
                        if (translateData != null) {
                            if (SplashModeActivity.this.getSpeakAnimation().isPlaying()) {
                                SplashModeActivity.this.getSpeakAnimation().stop();
                                TranslationViewModel2 translationViewModel22 = SplashModeActivity.this.translateViewModel;
                                if (translationViewModel22 != null) {
                                    translationViewModel22.stopSpeaking();
                                }
                            }
                            TranslationViewModel2 translationViewModel23 = SplashModeActivity.this.translateViewModel;
                            if (translationViewModel23 != null) {
                                String inputText = translateData.getInputText();
                                // The spoken text is the record's saved input, not the live editor
                                // contents, so edits made after the record was applied are not
                                // read.
                                translationViewModel23.speak(inputText, true, new SplashModeActivity$InputSpeakListener(SplashModeActivity.this));
                            }
                        }
                    }
                }
            }
        });
        // Result read-aloud uses the same toggle. It also refuses the -- placeholder that
        // applyInformation shows for an empty translation, and it stops editor playback before
        // speaking the record's translation.
        getSpeakButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                if (SplashModeActivity.this.getSpeakAnimation().isPlaying()) {
                    SplashModeActivity.this.getSpeakAnimation().stop();
                    TranslationViewModel2 translationViewModel2 = SplashModeActivity.this.translateViewModel;
                    if (translationViewModel2 != null) {
                        translationViewModel2.stopSpeaking();
                    }
                } else if (!SplashModeActivity.this.getSpeakAnimation().isPlaying()) {
                    TextView contentView = SplashModeActivity.this.contentView;
                    if (!StringUtils.isBlank(String.valueOf(contentView != null ? contentView.getText() : null))) {
                        TextView contentView2 = SplashModeActivity.this.contentView;
                        if (!TextUtils.equals(String.valueOf(contentView2 != null ? contentView2.getText() : null), "--")) {
                            Information information = SplashModeActivity.this.currentInformation;
                            TranslateData translateData = information == null ? null : information.getTranslateData();
                            if (translateData != null) {
                                if (SplashModeActivity.this.getEditSpeakAnimation().isPlaying()) {
                                    SplashModeActivity.this.getEditSpeakAnimation().stop();
                                    TranslationViewModel2 translationViewModel2 = SplashModeActivity.this.translateViewModel;
                                    if (translationViewModel2 != null) {
                                        translationViewModel2.stopSpeaking();
                                    }
                                }
                                TranslationViewModel2 translationViewModel22 = SplashModeActivity.this.translateViewModel;
                                if (translationViewModel22 != null) {
                                    String translateText = translateData.getTranslateText();
                                    translationViewModel22.speak(translateText, false, new SplashModeActivity$ResultSpeakListener(SplashModeActivity.this));
                                }
                            }
                        }
                    }
                }
            }
        });
        // Copies the editor text and confirms with a toast; both happen even when the editor is
        // empty.
        getEditCopyButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                SplashModeActivity context = SplashModeActivity.this;
                EditText inputEdit = context.inputEdit;
                KeyboardUtils2.copyToClipboard(context, String.valueOf(inputEdit != null ? inputEdit.getText() : null));
                ToastUtils.showToast(SplashModeActivity.this, R.string.copy_complete);
            }
        });
        getCopyButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                SplashModeActivity context = SplashModeActivity.this;
                TextView textView = context.contentView;
                KeyboardUtils2.copyToClipboard(context, textView != null ? textView.getText() : null);
                ToastUtils.showToast(SplashModeActivity.this, R.string.copy_complete);
            }
        });
        // The editor's clean button leaves for the history page, whose state handler also empties
        // the editor.
        getEditCleanButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                TranslationViewModel2 translationViewModel2 = SplashModeActivity.this.translateViewModel;
                if (translationViewModel2 != null) {
                    translationViewModel2.showHistoryPage();
                }
            }
        });
        // Rebinds the shared menu to a ResultActionCallback for the current record before showing
        // it over the item layout. With no record nothing opens, and any exception from showing
        // the menu is caught and ignored.
        getMoreButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                try {
                    if (SplashModeActivity.this.currentInformation != null) {
                        Information information = SplashModeActivity.this.currentInformation;
                        Intrinsics.checkNotNull(information);
                        SplashModeActivity.this.getResultMenu().setMenuListener(new SplashModeActivity$ResultActionCallback(SplashModeActivity.this, information));
                        SplashModeActivity.this.getResultMenu().show(SplashModeActivity.this.getItemLayout(), SplashModeActivity.this.getMoreButton(), information, false);
                    }
                } catch (Exception e) {
                }
            }
        });
        getBackIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                SplashModeActivity.this.finish();
            }
        });
        TextView textView = this.translateButton;
        if (textView != null) {
            // Translates only non-empty editor text. The keyboard is hidden and focus cleared
            // first, so the focus listener restores the flat input background before the request
            // starts.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.onClick(v);
                    EditText inputEdit = SplashModeActivity.this.inputEdit;
                    if (!TextUtils.isEmpty(inputEdit != null ? inputEdit.getText() : null)) {
                        KeyboardUtils2.hideKeyboard(SplashModeActivity.this);
                        EditText inputEdit2 = SplashModeActivity.this.inputEdit;
                        if (inputEdit2 != null) {
                            inputEdit2.clearFocus();
                        }
                        TranslationViewModel2 translationViewModel2 = SplashModeActivity.this.translateViewModel;
                        if (translationViewModel2 != null) {
                            EditText editText = SplashModeActivity.this.inputEdit;
                            translationViewModel2.translate(String.valueOf(editText != null ? editText.getText() : null));
                        }
                    }
                }
            });
        }
        ImageView imageView = this.cleanIcon;
        if (imageView != null) {
            // Focus is cleared before the text is emptied. The TextWatcher then sees empty text,
            // hides this icon and greys the translate button.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.onClick(v);
                    EditText inputEdit = SplashModeActivity.this.inputEdit;
                    if (inputEdit != null) {
                        inputEdit.clearFocus();
                    }
                    EditText inputEdit2 = SplashModeActivity.this.inputEdit;
                    if (inputEdit2 != null) {
                        inputEdit2.setText("");
                    }
                }
            });
        }
        // Plain row taps do nothing. A selection opens the shared menu with a HistoryItemCallback
        // bound to that row, and a long press hands the row's record to the view model's
        // selectItem.
        this.historyAdapter.setListener(new DelegateAdapter.DelegateListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder) {
            }

            @Override
            public void onItemSelected(View view, RecyclerView.ViewHolder viewHolder, Information item, int position) {
                KeyboardUtils2.hideKeyboard(SplashModeActivity.this);
                if (item != null) {
                    try {
                        // The listener is replaced before show so the menu acts on this row's
                        // record and position rather than on whichever record it showed last.
                        SplashModeActivity.this.getResultMenu().setMenuListener(new SplashModeActivity$HistoryItemCallback(SplashModeActivity.this, viewHolder, position, item));
                        SplashModeActivity.this.getResultMenu().show(SplashModeActivity.this.getItemLayout(), view, item, false);
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, RecyclerView.ViewHolder viewHolder) {
                // getPosition gives 0 for a null holder and can give -1 for a row that is no
                // longer bound. A bad index makes get throw, and the catch drops the long press.
                int position = SplashModeActivity.this.getPosition(viewHolder);
                try {
                    Information item = (Information) SplashModeActivity.this.historyAdapter.getItems().get(position);
                    TranslationViewModel2 translationViewModel2 = SplashModeActivity.this.translateViewModel;
                    if (translationViewModel2 != null) {
                        translationViewModel2.selectItem(item);
                    }
                } catch (Exception e) {
                }
            }
        });
        EditText editText = this.inputEdit;
        if (editText != null) {
            // Gaining focus greys the translate button, gives the input card its focused
            // background and moves to the input state; the clear icon shows only if text is
            // already present. Losing focus restores the flat background and hides the icon.
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    Tracker.onFocusChange(v, hasFocus);
                    if (hasFocus) {
                        EditText editText = SplashModeActivity.this.inputEdit;
                        if (String.valueOf(editText != null ? editText.getText() : null).length() > 0) {
                            ImageView cleanIcon = SplashModeActivity.this.cleanIcon;
                            if (cleanIcon != null) {
                                cleanIcon.setVisibility(View.VISIBLE);
                            }
                        }
                        TextView translateButton = SplashModeActivity.this.translateButton;
                        if (translateButton != null) {
                            translateButton.setTextColor(ContextCompat.getColor(SplashModeActivity.this, R.color.login_bt_unable));
                        }
                        TextView translateButton2 = SplashModeActivity.this.translateButton;
                        if (translateButton2 != null) {
                            translateButton2.setBackgroundResource(R.drawable.translate_button_gray_radius24_but);
                        }
                        ConstraintLayout inputLayout = SplashModeActivity.this.inputLayout;
                        if (inputLayout != null) {
                            inputLayout.setBackgroundResource(R.drawable.edittext_layout_green_card_bg_r12);
                        }
                        TranslationViewModel2 translateViewModel = SplashModeActivity.this.translateViewModel;
                        if (translateViewModel != null) {
                            translateViewModel.setShowState(TranslationViewModel2.ViewState.showInput);
                        }
                    } else {
                        ConstraintLayout inputLayout2 = SplashModeActivity.this.inputLayout;
                        if (inputLayout2 != null) {
                            inputLayout2.setBackgroundResource(R.drawable.bottom_edittext_copy_button_r16_f0);
                        }
                        ImageView cleanIcon2 = SplashModeActivity.this.cleanIcon;
                        if (cleanIcon2 != null) {
                            cleanIcon2.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
        EditText editText2 = this.inputEdit;
        if (editText2 != null) {
            // Runs on every edit, including the setText calls made by the view model observers.
            // Empty text hides the clear icon and greys the translate button. Otherwise the icon
            // shows only in the input state, and the button turns green and clickable.
            editText2.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (TextUtils.isEmpty(String.valueOf(s))) {
                        ImageView cleanIcon = SplashModeActivity.this.cleanIcon;
                        if (cleanIcon != null) {
                            cleanIcon.setVisibility(View.GONE);
                        }
                        TextView translateButton = SplashModeActivity.this.translateButton;
                        if (translateButton != null) {
                            translateButton.setTextColor(ContextCompat.getColor(SplashModeActivity.this, R.color.login_bt_unable));
                        }
                        TextView translateButton2 = SplashModeActivity.this.translateButton;
                        if (translateButton2 != null) {
                            translateButton2.setBackgroundResource(R.drawable.translate_button_gray_radius24_but);
                            return;
                        }
                        return;
                    }
                    TranslationViewModel2.ViewState viewState = null;
                    TranslationViewModel2 translationViewModel22 = SplashModeActivity.this.translateViewModel;
                    LiveData showState;
                    if (translationViewModel22 != null && (showState = translationViewModel22.getShowState()) != null) {
                        viewState = (TranslationViewModel2.ViewState) showState.getValue();
                    }
                    if (viewState == TranslationViewModel2.ViewState.showInput) {
                        ImageView cleanIcon2 = SplashModeActivity.this.cleanIcon;
                        if (cleanIcon2 != null) {
                            cleanIcon2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        ImageView cleanIcon3 = SplashModeActivity.this.cleanIcon;
                        if (cleanIcon3 != null) {
                            cleanIcon3.setVisibility(View.GONE);
                        }
                    }
                    TextView translateButton3 = SplashModeActivity.this.translateButton;
                    if (translateButton3 != null) {
                        translateButton3.setTextColor(ContextCompat.getColor(SplashModeActivity.this, R.color.white));
                    }
                    TextView translateButton4 = SplashModeActivity.this.translateButton;
                    if (translateButton4 != null) {
                        translateButton4.setBackgroundResource(R.drawable.green_radius24_but);
                    }
                    TextView translateButton5 = SplashModeActivity.this.translateButton;
                    if (translateButton5 != null) {
                        translateButton5.setClickable(true);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        View decorView = getWindow().getDecorView();
        // Mirrors the focus listener using the bottom inset. Above the pixel threshold, the input
        // state is entered and the button greyed. Otherwise the flat background returns and the
        // clear icon hides. For example, a bottom inset of 800 enters input and one of 120 does
        // not. The insets are returned unchanged either way.
        decorView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // a large bottom inset means the soft keyboard is showing
                if (insets.getSystemWindowInsetBottom() > 500) {
                    EditText editText = SplashModeActivity.this.inputEdit;
                    if (String.valueOf(editText != null ? editText.getText() : null).length() > 0) {
                        ImageView cleanIcon = SplashModeActivity.this.cleanIcon;
                        if (cleanIcon != null) {
                            cleanIcon.setVisibility(View.VISIBLE);
                        }
                    }
                    TextView translateButton = SplashModeActivity.this.translateButton;
                    if (translateButton != null) {
                        translateButton.setTextColor(ContextCompat.getColor(SplashModeActivity.this, R.color.login_bt_unable));
                    }
                    TextView translateButton2 = SplashModeActivity.this.translateButton;
                    if (translateButton2 != null) {
                        translateButton2.setBackgroundResource(R.drawable.translate_button_gray_radius24_but);
                    }
                    ConstraintLayout inputLayout = SplashModeActivity.this.inputLayout;
                    if (inputLayout != null) {
                        inputLayout.setBackgroundResource(R.drawable.edittext_layout_green_card_bg_r12);
                    }
                    TranslationViewModel2 translateViewModel = SplashModeActivity.this.translateViewModel;
                    if (translateViewModel == null) {
                        return insets;
                    }
                    translateViewModel.setShowState(TranslationViewModel2.ViewState.showInput);
                    return insets;
                }
                ConstraintLayout inputLayout2 = SplashModeActivity.this.inputLayout;
                if (inputLayout2 != null) {
                    inputLayout2.setBackgroundResource(R.drawable.bottom_edittext_copy_button_r16_f0);
                }
                ImageView cleanIcon2 = SplashModeActivity.this.cleanIcon;
                if (cleanIcon2 != null) {
                    cleanIcon2.setVisibility(View.GONE);
                }
                return insets;
            }
        });
        // All three language controls open the same selector with the same flag.
        getSourceLanguageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                SplashModeActivity.this.showLanguageSelector(true);
            }
        });
        getTargetLanguageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                SplashModeActivity.this.showLanguageSelector(true);
            }
        });
        getLanguageLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                SplashModeActivity.this.showLanguageSelector(true);
            }
        });
        // Both rating icons record the same outcome: evaluated is set to 1 and saved, and the
        // rating row hides. applyInformation keeps the row hidden for this record afterwards,
        // since it shows the row only at 0.
        getLikeIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                Information information = SplashModeActivity.this.currentInformation;
                if (information != null) {
                    information.setEvaluated(1);
                }
                Information information2 = SplashModeActivity.this.currentInformation;
                if (information2 != null) {
                    information2.save();
                }
                SplashModeActivity.this.getEvaluateLayout().setVisibility(View.GONE);
            }
        });
        getDownIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                Information information = SplashModeActivity.this.currentInformation;
                if (information != null) {
                    information.setEvaluated(1);
                }
                Information information2 = SplashModeActivity.this.currentInformation;
                if (information2 != null) {
                    information2.save();
                }
                SplashModeActivity.this.getEvaluateLayout().setVisibility(View.GONE);
            }
        });
        // Opens the AI model settings screen with request code 4001. onActivityResult matches that
        // code to refresh the labels and retranslate.
        getTransModeLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                Intent intent = new Intent(SplashModeActivity.this, TranslationSettingWindow.class);
                intent.putExtra("type", CustomInputView.InputMode.AIMODEL);
                SplashModeActivity.this.startActivityForResult(intent, 4001);
            }
        });
        // Tapping the result area acts only in the input state. It drops focus, returns to the
        // history page and hides the soft keyboard.
        getItemLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                TranslationViewModel2.ViewState viewState = null;
                TranslationViewModel2 translateViewModel = SplashModeActivity.this.translateViewModel;
                LiveData showState;
                if (translateViewModel != null && (showState = translateViewModel.getShowState()) != null) {
                    viewState = (TranslationViewModel2.ViewState) showState.getValue();
                }
                if (viewState == TranslationViewModel2.ViewState.showInput) {
                    EditText editText = SplashModeActivity.this.inputEdit;
                    if (editText != null) {
                        editText.clearFocus();
                    }
                    TranslationViewModel2 translateViewModel2 = SplashModeActivity.this.translateViewModel;
                    if (translateViewModel2 != null) {
                        translateViewModel2.showHistoryPage();
                    }
                    KeyboardUtils2.hideSoftInput(SplashModeActivity.this.inputEdit);
                }
            }
        });
    }

    private final LinearLayout getLanguageLayout() {
        return (LinearLayout) this.languageLayout.getValue();
    }

    /**
     * Creates the AI model popup on the first call and returns that same instance afterwards.
     */
    public final AiModePopup getAiModeSettingWindow() {
        return (AiModePopup) this.aiModelSettingWindow.getValue();
    }

    public final CLanguage getCurrentLanguage1() {
        return this.currentLanguage1;
    }

    public final CLanguage getCurrentLanguage2() {
        return this.currentLanguage2;
    }

    public final String getInput() {
        return this.input;
    }

    /**
     * Adapter position of the holder's item view in the history list. A null holder yields 0, and
     * a view no longer bound can yield RecyclerView.NO_POSITION, which is -1.
     */
    public final int getPosition(RecyclerView.ViewHolder viewHolder) {
        View view = viewHolder == null ? null : viewHolder.itemView;
        if (view != null) {
            return getHistoryList().getChildAdapterPosition(view);
        }
        return 0;
    }

    public final int getSelectPosition() {
        return this.selectPosition;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the settings screen returns OK, the model label is refreshed and
        // the editor text is translated again, whatever the current view state.
        if (resultCode == RESULT_OK && requestCode == 4001) {
            refreshAiModel();
            TranslationViewModel2 translationViewModel2 = this.translateViewModel;
            if (translationViewModel2 != null) {
                EditText editText = this.inputEdit;
                translationViewModel2.translate(String.valueOf(editText != null ? editText.getText() : null));
            }
        }
    }

    /**
     * Order matters here. setContentView precedes every view lookup. The extras are read before
     * initViewModel uses selectPosition and input, with defaults of -1 and null. initView precedes
     * setListener so the cached fields exist. The model and language labels are filled last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_mode);
        StatusBarUtil.setDefaultNavigationBar(this);
        this.selectPosition = getIntent().getIntExtra("words_position", -1);
        this.input = getIntent().getStringExtra("input");
        initView();
        setListener();
        initViewModel();
        refreshAiModel();
        updateLanguagePair();
    }

    /**
     * Stops speech started through the view model when the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        TranslationViewModel2 translationViewModel2 = this.translateViewModel;
        if (translationViewModel2 != null) {
            translationViewModel2.stopSpeaking();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Replaces the snapshot that showLanguageSelector compares against; the next
     * updateLanguagePair call overwrites it again.
     */
    public final void setCurrentLanguage1(CLanguage cLanguage) {
        this.currentLanguage1 = cLanguage;
    }

    public final void setCurrentLanguage2(CLanguage cLanguage) {
        this.currentLanguage2 = cLanguage;
    }

    public final void setInput(String input) {
        this.input = input;
    }

    public final void setSelectPosition(int selectPosition) {
        this.selectPosition = selectPosition;
    }
}
