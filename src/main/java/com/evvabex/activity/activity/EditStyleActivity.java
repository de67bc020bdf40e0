/*
 * Hosts the screen where a user writes a translation-style prompt, previews a translation made
 * with it, and then saves it, updates it or applies it once. onCreate reads the intent extras,
 * configures the TranslationViewModel4, wires the views in initView, subscribes to the view
 * model's LiveData in observeViewModel, and then asks for a first translation. User actions call
 * view-model methods, and the observers push the resulting LiveData values back into the views, so
 * UI state moves from view to view model to observer to view. The fields style, originalText,
 * created and editable are shared by the listeners and decide which buttons, containers and
 * follow-up screens appear. The two request codes tell apart returns from the settings window and
 * from the create-style screen in onActivityResult.
 */
package com.evvabex.activity.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.LiveData;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.main.popwindow.TranslationSettingWindow;
import com.evvabex.activity.model.AiModel;
import com.evvabex.activity.model.CLanguage;
import com.evvabex.activity.model.Glossary;
import com.evvabex.activity.model.TranslationStyleModel;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.utils.StringUtils;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.AppSession;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.CustomInputView;
import com.evvabex.activity.view.DrawableTextView;
import com.facebook.drawee.view.DraweeView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Arrays;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

import popup.DialogHelper2;
import popup.LanguageDirectionPopup2;

import kotlin.text.StringsKt;

import com.evvabex.activity.utils.ThemeManager;

import app.translate.TranslationViewModel4;

/**
 * Listeners and observers are written as static helpers that take the activity as an explicit
 * first argument, and the lambdas below pass this into them.
 */
public final class EditStyleActivity extends BaseActivity {

    public static final int $stable = 8;

    private NestedScrollView scrollView;
    /**
     * Holds the editable copy of the source text. It is enabled only while the translating
     * LiveData is true, and the input-text observer overwrites its content.
     */
    private EditText sourceEditText;
    private TextView sourceEditCancel;
    private TextView sourceEditConfirm;
    private DrawableTextView sourceEdit;
    private TextView sourceLimit;
    /**
     * Shows the translated result. It is dimmed to 0.5 alpha while the source is being edited, and
     * its colour follows the resultReady state.
     */
    private TextView translateEditText;
    private DrawableTextView leftButton;
    private LinearLayout loadingLayout;
    private SimpleDraweeView loadingImage;
    private DrawableTextView translateDescribe;
    /**
     * Holds the back-confirmation dialog so its callbacks can dismiss it through this field. Each
     * call to showBackConfirmDialog replaces it.
     */
    private AlertDialog dialog;
    /**
     * Stays null unless onCreate receives a non-official style or onActivityResult reloads one.
     * Null means no user-owned style, which selects the create container over the update container
     * and the back-arrow title button over the cancel text.
     */
    private TranslationStyleModel style;
    private LinearLayout translationStyleContainer;
    /**
     * Compound prompt editor whose getEditText returns the style prompt. Most style actions read
     * that text, and its StyleEditListener callbacks below drive the view model.
     */
    private CustomInputView customInputView;
    /**
     * Taken from the "originalText" extra. When non-null, the source edit button is hidden, the
     * 400-character truncation of the source field is skipped, and resultReady shows the
     * edit-translate containers instead of the create or update ones.
     */
    private String originalText;
    /**
     * Passed unchanged, together with style and originalText, to each translateText call.
     */
    private String inputLanguage;
    /**
     * Notice shown over the style area when the current AI model has styleEnable other than 1.
     * Tapping it opens the AI-model picker.
     */
    private LinearLayout styleLimitContainer;
    /**
     * Copied into the "isFromWeb" and "isDark" extras for the settings window and into the
     * "formWeb" extra for CreateStyleActivity.
     */
    private boolean fromWeb;
    /**
     * Follows the AI-model observer: true only when the model's styleEnable is 1. While false,
     * focusing the prompt or tapping the style button opens the model picker instead of editing.
     */
    private boolean editable = true;
    /**
     * Request code for CreateStyleActivity. A RESULT_OK return under it closes this screen with
     * RESULT_OK as well.
     */
    private final int createRequestCode = 2001;
    /**
     * Request code for TranslationSettingWindow. A RESULT_OK return under it may reload the style
     * and then restyle or retranslate.
     */
    private final int editRequestCode = 2000;
    /**
     * Despite the lambda's name, this lazily fetches the ThemeManager for this activity. It is
     * never read in this class.
     */
    private final Lazy<ThemeManager> themeManager = LazyKt.lazy(() -> viewModel_delegate$lambda$8(this));
    /**
     * Taken from the "isCreated" extra and read by LanguagePairCallback. When true, the view model
     * is muted, chosen languages stay inside the view model, and a style reset reads the selected
     * style rather than the text style.
     */
    boolean created;
    /**
     * Created with the field, so it exists before onCreate runs. The many null checks on it
     * therefore never fire in this class.
     */
    TranslationViewModel4 viewModel = new TranslationViewModel4(this);

    /**
     * Stores the flag that the listeners consult and toggles the enabled state of the source edit
     * button and the describe link. The prompt field itself stays enabled, so the focus and
     * style-button listeners must check editable themselves.
     */
    private final void setEditable(boolean editable) {
        this.editable = editable;
        View sourceEdit = this.sourceEdit;
        if (sourceEdit != null) {
            sourceEdit.setEnabled(editable);
        }
        View translateDescribe = this.translateDescribe;
        if (translateDescribe != null) {
            translateDescribe.setEnabled(editable);
        }
    }

    private static final ThemeManager viewModel_delegate$lambda$8(EditStyleActivity editStyleActivity) {
        return ThemeManager.Companion.get(editStyleActivity);
    }

    /**
     * Back button handler. When the prompt is missing or empty, it clears the AppSession selection
     * and closes without asking; any typed prompt triggers the confirmation dialog first.
     */
    private static final void initView$lambda$10$lambda$9(EditStyleActivity editStyleActivity, View view) {
        Tracker.onClick(view);
        CustomInputView customInputView = editStyleActivity.customInputView;
        CharSequence editText2 = customInputView != null ? customInputView.getEditText() : null;
        if (editText2 == null || editText2.length() == 0) {
            AppSession.Companion.getInstance().clearSelectedState();
            editStyleActivity.finish();
            return;
        }
        editStyleActivity.showBackConfirmDialog();
    }

    /**
     * Cancel in source-edit mode. It leaves edit mode and asks the view model to translate its
     * current text; unlike confirm, it passes nothing from sourceEditText.
     */
    private static final void initView$lambda$12$lambda$11(EditStyleActivity editStyleActivity, View view) {
        Tracker.onClick(view);
        TranslationViewModel4 translationViewModel4 = editStyleActivity.viewModel;
        if (translationViewModel4 != null) {
            translationViewModel4.setTranslating(false);
        }
        TranslationViewModel4 translationViewModel42 = editStyleActivity.viewModel;
        if (translationViewModel42 != null) {
            translationViewModel42.translateCurrent();
        }
    }

    /**
     * Confirm in source-edit mode. It leaves edit mode and translates whatever sourceEditText
     * holds.
     */
    private static final void initView$lambda$14$lambda$13(EditStyleActivity editStyleActivity, View view) {
        Tracker.onClick(view);
        TranslationViewModel4 translationViewModel4 = editStyleActivity.viewModel;
        if (translationViewModel4 != null) {
            translationViewModel4.setTranslating(false);
        }
        TranslationViewModel4 translationViewModel42 = editStyleActivity.viewModel;
        if (translationViewModel42 != null) {
            EditText editText = editStyleActivity.sourceEditText;
            // String.valueOf on a null Editable yields the four-letter text "null", so a missing
            // field would send that word to translateInput.
            translationViewModel42.translateInput(String.valueOf(editText != null ? editText.getText() : null));
        }
    }

    /**
     * Only switches the view model into translating (source-edit) mode. The translating observer
     * then enables the field, shows the counter and buttons, and opens the keyboard.
     */
    private static final void initView$lambda$16$lambda$15(EditStyleActivity editStyleActivity, View view) {
        Tracker.onClick(view);
        TranslationViewModel4 translationViewModel4 = editStyleActivity.viewModel;
        if (translationViewModel4 != null) {
            translationViewModel4.setTranslating(true);
        }
    }

    /**
     * Tapping the model-limit notice opens the settings window on the AI-model tab under
     * editRequestCode, so a RESULT_OK return runs the edit branch of onActivityResult.
     */
    private static final void initView$lambda$18$lambda$17(EditStyleActivity editStyleActivity, View view) {
        Tracker.onClick(view);
        Intent intent = new Intent(editStyleActivity, TranslationSettingWindow.class);
        intent.putExtra("type", CustomInputView.InputMode.AIMODEL);
        intent.putExtra("showNew", false);
        intent.putExtra("isFromWeb", editStyleActivity.fromWeb);
        intent.putExtra("style", editStyleActivity.style);
        intent.putExtra("isCreated", editStyleActivity.created);
        intent.putExtra("isDark", editStyleActivity.fromWeb);
        editStyleActivity.startActivityForResult(intent, editStyleActivity.editRequestCode);
    }

    /**
     * Opens the style description page in CommonWebActivity, with its title taken from a string
     * resource.
     */
    private static final void initView$lambda$23$lambda$22(EditStyleActivity editStyleActivity, View view) {
        Tracker.onClick(view);
        Intent intent = new Intent(editStyleActivity, CommonWebActivity.class);
        intent.putExtra("webview_url", "https://wiki.example/translation-style");
        intent.putExtra("webview_title", editStyleActivity.getString(R.string.create_style_describe));
        editStyleActivity.startActivity(intent);
    }

    /**
     * The loading overlay's listener only records the click. Having a click listener makes the
     * overlay clickable, so it absorbs taps instead of passing them to the views beneath while
     * loading.
     */
    private static final void initView$lambda$24(View view) {
        Tracker.onClick(view);
    }

    /**
     * Subscribes eleven observers with this activity as the lifecycle owner, so they stop when it
     * is destroyed. Each lambda is wrapped in FunctionObserver. LiveData delivers any value
     * already set once the activity becomes active, so the observers depend on the view fields
     * found by initView. An exception while subscribing is printed, and every subscription after
     * it is skipped.
     */
    private final void observeViewModel() {
        try {
            TranslationViewModel4 translationViewModel4 = this.viewModel;
            if (translationViewModel4 != null) {
                LiveData<String> textData = translationViewModel4.getInputTextLive();
                if (textData != null) {
                    textData.observe(this, new FunctionObserver(value -> observeViewModel$lambda$5(this, (String) value)));
                }
            }
            TranslationViewModel4 translationViewModel42 = this.viewModel;
            if (translationViewModel42 != null) {
                LiveData<String> resultText = translationViewModel42.getResultTextLive();
                if (resultText != null) {
                    resultText.observe(this, new FunctionObserver(value -> observeViewModel$lambda$6(this, (String) value)));
                }
            }
            TranslationViewModel4 translationViewModel43 = this.viewModel;
            if (translationViewModel43 != null) {
                LiveData<AiModel> aiModelData = translationViewModel43.getAiModelLive();
                if (aiModelData != null) {
                    aiModelData.observe(this, new FunctionObserver(value -> observeViewModel$lambda$7(this, (AiModel) value)));
                }
            }
            TranslationViewModel4 translationViewModel44 = this.viewModel;
            if (translationViewModel44 != null) {
                LiveData<Glossary> sourceGlossaryData = translationViewModel44.getSourceDictLive();
                if (sourceGlossaryData != null) {
                    sourceGlossaryData.observe(this, new FunctionObserver(value -> observeViewModel$lambda$27(this, (Glossary) value)));
                }
            }
            TranslationViewModel4 translationViewModel45 = this.viewModel;
            if (translationViewModel45 != null) {
                LiveData<Glossary> targetGlossaryData = translationViewModel45.getTargetDictLive();
                if (targetGlossaryData != null) {
                    targetGlossaryData.observe(this, new FunctionObserver(value -> observeViewModel$lambda$31(this, (Glossary) value)));
                }
            }
            TranslationViewModel4 translationViewModel46 = this.viewModel;
            if (translationViewModel46 != null) {
                LiveData<TranslationStyleModel> styleData = translationViewModel46.getStyleLive();
                if (styleData != null) {
                    styleData.observe(this, new FunctionObserver(value -> observeViewModel$lambda$34(this, (TranslationStyleModel) value)));
                }
            }
            TranslationViewModel4 translationViewModel47 = this.viewModel;
            if (translationViewModel47 != null) {
                LiveData<String> sourceLanguageNameData = translationViewModel47.getSourceLangNameLive();
                if (sourceLanguageNameData != null) {
                    sourceLanguageNameData.observe(this, new FunctionObserver(value -> observeViewModel$lambda$35(this, (String) value)));
                }
            }
            TranslationViewModel4 translationViewModel48 = this.viewModel;
            if (translationViewModel48 != null) {
                LiveData<String> targetLanguageNameData = translationViewModel48.getTargetLangNameLive();
                if (targetLanguageNameData != null) {
                    targetLanguageNameData.observe(this, new FunctionObserver(value -> observeViewModel$lambda$38(this, (String) value)));
                }
            }
            TranslationViewModel4 translationViewModel49 = this.viewModel;
            if (translationViewModel49 != null) {
                LiveData<Boolean> translatingData = translationViewModel49.getTranslatingLive();
                if (translatingData != null) {
                    translatingData.observe(this, new FunctionObserver(value -> observeViewModel$lambda$40(this, (Boolean) value)));
                }
            }
            TranslationViewModel4 translationViewModel410 = this.viewModel;
            if (translationViewModel410 != null) {
                LiveData<Boolean> loadingData = translationViewModel410.getLoadingLive();
                if (loadingData != null) {
                    loadingData.observe(this, new FunctionObserver(value -> observeViewModel$lambda$42(this, (Boolean) value)));
                }
            }
            TranslationViewModel4 translationViewModel411 = this.viewModel;
            if (translationViewModel411 != null) {
                LiveData<Boolean> resultReadyData = translationViewModel411.getResultReadyLive();
                if (resultReadyData != null) {
                    resultReadyData.observe(this, new FunctionObserver(value -> observeViewModel$lambda$44(this, (Boolean) value)));
                }
            }
        } catch (Exception e) {
            // Observers registered before the failure remain active; the rest are never attached.
            e.printStackTrace();
        }
    }

    /**
     * Mirrors the view model's input text into the source field, replacing whatever the user had
     * typed there.
     */
    private static final Unit observeViewModel$lambda$5(EditStyleActivity editStyleActivity, String inputText) {
        TextView textView = editStyleActivity.sourceEditText;
        if (textView != null) {
            textView.setText(inputText);
        }
        return Unit.INSTANCE;
    }

    /**
     * Mirrors the view model's result text into the result view.
     */
    private static final Unit observeViewModel$lambda$6(EditStyleActivity editStyleActivity, String resultText) {
        TextView textView = editStyleActivity.translateEditText;
        if (textView != null) {
            textView.setText(resultText);
        }
        return Unit.INSTANCE;
    }

    /**
     * Sets the model icon, then gates the style editor on the model. A null model or a styleEnable
     * other than 1 dims the scroll area to 0.7, shows the limit notice and sets editable to false.
     * For example, styleEnable 0 gives alpha 0.7, a visible notice and editable false, while
     * styleEnable 1 gives alpha 1.0, a hidden notice and editable true.
     */
    private static final Unit observeViewModel$lambda$7(EditStyleActivity editStyleActivity, AiModel aiModel) {
        CustomInputView customInputView = editStyleActivity.customInputView;
        if (customInputView != null) {
            customInputView.setModelIcon(aiModel != null ? aiModel.getModelIcon() : null);
        }
        if (aiModel == null || aiModel.getStyleEnable() != 1) {
            View scrollView = editStyleActivity.scrollView;
            if (scrollView != null) {
                scrollView.setAlpha(0.7f);
            }
            View styleLimitContainer = editStyleActivity.styleLimitContainer;
            if (styleLimitContainer != null) {
                styleLimitContainer.setVisibility(View.VISIBLE);
            }
            editStyleActivity.setEditable(false);
        } else {
            View scrollView = editStyleActivity.scrollView;
            if (scrollView != null) {
                scrollView.setAlpha(1.0f);
            }
            View styleLimitContainer = editStyleActivity.styleLimitContainer;
            if (styleLimitContainer != null) {
                styleLimitContainer.setVisibility(View.GONE);
            }
            editStyleActivity.setEditable(true);
        }
        return Unit.INSTANCE;
    }

    /**
     * Source-glossary observer. Only when both source and target glossaries are null does it show
     * the placeholder limit icon. Otherwise the icon comes from the new source glossary, and the
     * label is firstGrapheme of the current target glossary's name1 followed by "...", or null
     * when no target is set. It writes the same setGlossary slot as the target observer, so
     * whichever fires last decides the display.
     */
    private static final Unit observeViewModel$lambda$27(EditStyleActivity editStyleActivity, Glossary glossary) {
        LiveData<Glossary> targetGlossaryData;
        if (glossary == null) {
            TranslationViewModel4 translationViewModel4 = editStyleActivity.viewModel;
            // Reads the target's current value to tell "source cleared but target still set" apart
            // from "both cleared".
            Glossary targetGlossary = (translationViewModel4 == null || (targetGlossaryData = translationViewModel4.getTargetDictLive()) == null) ? null : targetGlossaryData.getValue();
            if (targetGlossary == null) {
                CustomInputView customInputView = editStyleActivity.customInputView;
                if (customInputView != null) {
                    customInputView.setGlossary(null, null, R.drawable.icon_setting_limit_glossary, true);
                }
                return Unit.INSTANCE;
            }
        }
        String icon = glossary != null ? glossary.getIcon() : null;
        TranslationViewModel4 translationViewModel42 = editStyleActivity.viewModel;
        // The target is read again here because the label depends on it even when the source is
        // non-null.
        Glossary value = (translationViewModel42 == null || (targetGlossaryData = translationViewModel42.getTargetDictLive()) == null) ? null : targetGlossaryData.getValue();
        String string;
        if (value != null) {
            TranslationViewModel4 translationViewModel43 = editStyleActivity.viewModel;
            Glossary value2 = (translationViewModel43 == null || (targetGlossaryData = translationViewModel43.getTargetDictLive()) == null) ? null : targetGlossaryData.getValue();
            string = new StringBuilder().append(StringUtils.firstGrapheme(value2 != null ? value2.getName1() : null)).append("...").toString();
        } else {
            string = null;
        }
        CustomInputView customInputView2 = editStyleActivity.customInputView;
        if (customInputView2 != null) {
            customInputView2.setGlossary(icon, string, null, true);
        }
        return Unit.INSTANCE;
    }

    /**
     * Target-glossary observer, the mirror of the source observer. The placeholder appears only
     * when both are null. Otherwise the icon comes from the current source glossary, and the label
     * is firstGrapheme of the new target's name1, without the "..." suffix that the source path
     * adds.
     */
    private static final Unit observeViewModel$lambda$31(EditStyleActivity editStyleActivity, Glossary glossary) {
        LiveData<Glossary> sourceGlossaryData;
        if (glossary == null) {
            TranslationViewModel4 translationViewModel4 = editStyleActivity.viewModel;
            Glossary sourceGlossary = (translationViewModel4 == null || (sourceGlossaryData = translationViewModel4.getSourceDictLive()) == null) ? null : sourceGlossaryData.getValue();
            if (sourceGlossary == null) {
                CustomInputView customInputView = editStyleActivity.customInputView;
                if (customInputView != null) {
                    customInputView.setGlossary(null, null, R.drawable.icon_setting_limit_glossary, true);
                }
                return Unit.INSTANCE;
            }
        }
        TranslationViewModel4 translationViewModel42 = editStyleActivity.viewModel;
        Glossary value;
        String icon;
        if (translationViewModel42 != null && (sourceGlossaryData = translationViewModel42.getSourceDictLive()) != null && (value = sourceGlossaryData.getValue()) != null) {
            icon = value.getIcon();
        } else {
            icon = null;
        }
        // A null target here gives a null label while the source icon is still shown.
        String string = glossary != null ? StringUtils.firstGrapheme(glossary.getName1()) : null;
        CustomInputView customInputView2 = editStyleActivity.customInputView;
        if (customInputView2 != null) {
            customInputView2.setGlossary(icon, string, null, true);
        }
        return Unit.INSTANCE;
    }

    /**
     * Style observer. It shows the style's emoji and name, or the placeholder style icon when the
     * style is null. When this activity holds its own style or has originalText, it also copies
     * system_prompt into the prompt field, with null becoming "". When both conditions hold, the
     * same text is written twice.
     */
    private static final Unit observeViewModel$lambda$34(EditStyleActivity editStyleActivity, TranslationStyleModel translationStyleModel) {
        if (translationStyleModel != null) {
            CustomInputView customInputView = editStyleActivity.customInputView;
            if (customInputView != null) {
                customInputView.setStyleText(null, translationStyleModel.getEmoji(), translationStyleModel.getName(), true);
            }
            // Tests the activity's own style field, not the observed value, so an official style
            // arriving here with no originalText leaves the prompt untouched.
            if (editStyleActivity.style != null) {
                CustomInputView customInputView2 = editStyleActivity.customInputView;
                if (customInputView2 != null) {
                    String system_prompt = translationStyleModel.getSystem_prompt();
                    if (system_prompt == null) {
                        system_prompt = "";
                    }
                    customInputView2.setEditText(system_prompt);
                }
            }
            if (editStyleActivity.originalText != null) {
                CustomInputView customInputView3 = editStyleActivity.customInputView;
                if (customInputView3 != null) {
                    String system_prompt2 = translationStyleModel.getSystem_prompt();
                    customInputView3.setEditText(system_prompt2 != null ? system_prompt2 : "");
                }
            }
        } else {
            CustomInputView customInputView4 = editStyleActivity.customInputView;
            if (customInputView4 != null) {
                customInputView4.setStyleText(R.drawable.icon_setting_limit_style, null, null, true);
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Source-language-name observer. It pairs the new source name with the current target name and
     * sends both to setLangText.
     */
    private static final Unit observeViewModel$lambda$35(EditStyleActivity editStyleActivity, String sourceName) {
        CustomInputView customInputView = editStyleActivity.customInputView;
        if (customInputView != null) {
            // Throws NullPointerException if the view model posts a null source name.
            Intrinsics.checkNotNull(sourceName);
            TranslationViewModel4 translationViewModel4 = editStyleActivity.viewModel;
            LiveData<String> targetLanguageNameData;
            // String.valueOf turns a missing target name into the text "null".
            String value = (translationViewModel4 == null || (targetLanguageNameData = translationViewModel4.getTargetLangNameLive()) == null) ? null : targetLanguageNameData.getValue();
            customInputView.setLangText(sourceName, String.valueOf(value));
        }
        return Unit.INSTANCE;
    }

    /**
     * Target-language-name observer. It pairs the current source name, where a missing one becomes
     * the text "null", with the new target name.
     */
    private static final Unit observeViewModel$lambda$38(EditStyleActivity editStyleActivity, String targetName) {
        CustomInputView customInputView = editStyleActivity.customInputView;
        if (customInputView != null) {
            TranslationViewModel4 translationViewModel4 = editStyleActivity.viewModel;
            LiveData<String> sourceLanguageNameData;
            String value = (translationViewModel4 == null || (sourceLanguageNameData = translationViewModel4.getSourceLangNameLive()) == null) ? null : sourceLanguageNameData.getValue();
            String sourceName = String.valueOf(value);
            Intrinsics.checkNotNull(targetName);
            customInputView.setLangText(sourceName, targetName);
        }
        return Unit.INSTANCE;
    }

    /**
     * Translating observer. True enters source-edit mode: the field is enabled and focused with
     * the cursor at its end, the counter and cancel/confirm are shown, the edit button is hidden,
     * the keyboard opens, the result dims to 0.5, and the prompt editor is hidden. False reverses
     * all of this. Unlike the loading and resultReady observers, it does not check for null, so a
     * null value would throw when unboxed.
     */
    private static final Unit observeViewModel$lambda$40(EditStyleActivity editStyleActivity, Boolean translating) {
        if (translating.booleanValue()) {
            View sourceEditText = editStyleActivity.sourceEditText;
            if (sourceEditText != null) {
                sourceEditText.setEnabled(true);
            }
            View sourceLimit = editStyleActivity.sourceLimit;
            if (sourceLimit != null) {
                sourceLimit.setVisibility(View.VISIBLE);
            }
            View sourceEditCancel = editStyleActivity.sourceEditCancel;
            if (sourceEditCancel != null) {
                sourceEditCancel.setVisibility(View.VISIBLE);
            }
            View sourceEditConfirm = editStyleActivity.sourceEditConfirm;
            if (sourceEditConfirm != null) {
                sourceEditConfirm.setVisibility(View.VISIBLE);
            }
            View sourceEdit = editStyleActivity.sourceEdit;
            if (sourceEdit != null) {
                sourceEdit.setVisibility(View.GONE);
            }
            EditText editText = editStyleActivity.sourceEditText;
            if (editText != null) {
                CharSequence text = editText.getText();
                // Puts the cursor after the last character; a null text gives position 0.
                editText.setSelection(text != null ? text.length() : 0);
            }
            View sourceInput = editStyleActivity.sourceEditText;
            if (sourceInput != null) {
                sourceInput.requestFocus();
            }
            KeyboardUtils2.showSoftKeyboard(editStyleActivity.sourceEditText);
            View translateEditText = editStyleActivity.translateEditText;
            if (translateEditText != null) {
                translateEditText.setAlpha(0.5f);
            }
            // Hides the prompt editor while editing the source, so only one editor is visible at a
            // time.
            View customInputView = editStyleActivity.customInputView;
            if (customInputView != null) {
                customInputView.setVisibility(View.GONE);
            }
        } else {
            View customInputView = editStyleActivity.customInputView;
            if (customInputView != null) {
                customInputView.setVisibility(View.VISIBLE);
            }
            View sourceEditText = editStyleActivity.sourceEditText;
            if (sourceEditText != null) {
                sourceEditText.setEnabled(false);
            }
            View sourceLimit = editStyleActivity.sourceLimit;
            if (sourceLimit != null) {
                sourceLimit.setVisibility(View.GONE);
            }
            View sourceEditCancel = editStyleActivity.sourceEditCancel;
            if (sourceEditCancel != null) {
                sourceEditCancel.setVisibility(View.GONE);
            }
            View sourceEditConfirm = editStyleActivity.sourceEditConfirm;
            if (sourceEditConfirm != null) {
                sourceEditConfirm.setVisibility(View.GONE);
            }
            View sourceEdit = editStyleActivity.sourceEdit;
            if (sourceEdit != null) {
                sourceEdit.setVisibility(View.VISIBLE);
            }
            View translateEditText = editStyleActivity.translateEditText;
            if (translateEditText != null) {
                translateEditText.setAlpha(1.0f);
            }
            // When editing existing text, the edit button stays hidden even after leaving edit
            // mode, matching the setup in initView.
            if (editStyleActivity.originalText != null) {
                View editButton = editStyleActivity.sourceEdit;
                if (editButton != null) {
                    editButton.setVisibility(View.GONE);
                }
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Loading observer. True shows the overlay and fades the style container to 0.3 alpha; false
     * hides the overlay and restores full alpha. A null value changes nothing.
     */
    private static final Unit observeViewModel$lambda$42(EditStyleActivity editStyleActivity, Boolean loading) {
        if (loading != null) {
            boolean booleanValue = loading.booleanValue();
            View translationStyleContainer = editStyleActivity.translationStyleContainer;
            if (translationStyleContainer != null) {
                translationStyleContainer.setAlpha(booleanValue ? 0.3f : 1.0f);
            }
            View loadingLayout = editStyleActivity.loadingLayout;
            if (loadingLayout != null) {
                loadingLayout.setVisibility(booleanValue ? View.VISIBLE : View.GONE);
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * ResultReady observer. True means a styled result is being shown: it hides the focus
     * background and the translation-settings row, colours the result, and shows one result
     * container chosen from originalText and style. With both set, it shows the
     * edit-translate-style container; with only originalText, the edit-translate null-style
     * container; with only style, the update container; with neither, the create container. A null
     * value changes nothing.
     */
    private static final Unit observeViewModel$lambda$44(EditStyleActivity editStyleActivity, Boolean resultReady) {
        if (resultReady != null) {
            boolean booleanValue = resultReady.booleanValue();
            CustomInputView customInputView = editStyleActivity.customInputView;
            if (customInputView != null) {
                // Both calls take the inverse, so the focus background and the settings row show
                // only while no result is ready.
                customInputView.setFocusBg(!booleanValue);
            }
            CustomInputView customInputView2 = editStyleActivity.customInputView;
            if (customInputView2 != null) {
                customInputView2.setTranslateSetContainerVisibility(!booleanValue);
            }
            TextView textView = editStyleActivity.translateEditText;
            if (textView != null) {
                textView.setTextColor(editStyleActivity.getResources().getColor(booleanValue ? R.color.style_edit_result : R.color.web_cache_title));
            }
            // Only the chosen container is toggled; the other three keep whatever state initView
            // or earlier events left them in.
            if (editStyleActivity.originalText != null) {
                if (editStyleActivity.style != null) {
                    CustomInputView customInputView3 = editStyleActivity.customInputView;
                    if (customInputView3 != null) {
                        customInputView3.setEditTranslateStyleContainerVisibility(booleanValue);
                    }
                    String string = editStyleActivity.getResources().getString(R.string.edit_style_update);
                    Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                    CustomInputView customInputView4 = editStyleActivity.customInputView;
                    if (customInputView4 != null) {
                        customInputView4.setUpdateEditTranslateStyleText(string);
                    }
                } else {
                    CustomInputView customInputView5 = editStyleActivity.customInputView;
                    if (customInputView5 != null) {
                        customInputView5.setEditTranslateNullStyleContainerVisibility(booleanValue);
                    }
                }
            } else if (editStyleActivity.style != null) {
                CustomInputView customInputView6 = editStyleActivity.customInputView;
                if (customInputView6 != null) {
                    customInputView6.setUpdateStyleContainerVisibility(booleanValue);
                }
                String string2 = editStyleActivity.getResources().getString(R.string.edit_style_update);
                Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
                CustomInputView customInputView7 = editStyleActivity.customInputView;
                if (customInputView7 != null) {
                    customInputView7.setUpdateStyleText(string2);
                }
            } else {
                CustomInputView customInputView8 = editStyleActivity.customInputView;
                if (customInputView8 != null) {
                    customInputView8.setCreateStyleContainerVisibility(booleanValue);
                }
            }
            // Focus is dropped from the prompt in both states. The focus listener sets resultReady
            // back to false when the user taps the prompt again.
            CustomInputView customInputView9 = editStyleActivity.customInputView;
            if (customInputView9 != null) {
                customInputView9.setEditTextFocus(false);
            }
            // The style button stays hidden while a result is shown. Otherwise it appears only
            // when the prompt text is non-empty; for example, "" hides it and "calm" shows it.
            if (booleanValue) {
                CustomInputView customInputView10 = editStyleActivity.customInputView;
                if (customInputView10 != null) {
                    customInputView10.setStyleButVisibility(false);
                }
            } else {
                CustomInputView customInputView11 = editStyleActivity.customInputView;
                if (customInputView11 != null) {
                    String editText = customInputView11.getEditText();
                    customInputView11.setStyleButVisibility((editText != null ? editText.length() : 0) > 0);
                }
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Builds the back-confirmation dialog through DialogHelper2 and stores it in the dialog field
     * before showing it. The positive callback dismisses it, clears the AppSession selection and
     * finishes the activity. The negative callback only dismisses it. Both callbacks do nothing
     * while the field is null, and a content click is ignored.
     */
    private final void showBackConfirmDialog() {
        DialogHelper2.DialogBuilder dialogBuilder = DialogHelper2.factory;
        String string = getResources().getString(R.string.style_back_alert_content);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        AlertDialog backDialog = dialogBuilder.createAlertDialog(this, string, new DialogHelper2.DialogClickListener() {
            @Override
            public void onPositiveClick() {
                if (EditStyleActivity.this.dialog != null) {
                    Dialog alertDialog = EditStyleActivity.this.dialog;
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    AppSession.Companion.getInstance().clearSelectedState();
                    EditStyleActivity.this.finish();
                }
            }

            @Override
            public void onNegativeClick() {
                if (EditStyleActivity.this.dialog != null) {
                    Dialog alertDialog = EditStyleActivity.this.dialog;
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                }
            }

            @Override
            public void onContentClick() {
            }
        });
        // The callbacks reach the dialog only through this field, so it must be assigned before
        // show; otherwise neither button would dismiss it.
        this.dialog = backDialog;
        if (backDialog != null) {
            Window window = backDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(R.drawable.white_card_bg_r12);
            }
        }
        Dialog alertDialog2 = this.dialog;
        if (alertDialog2 != null) {
            alertDialog2.show();
        }
    }

    /**
     * Finds the views, installs every listener and sets the starting state of the prompt editor:
     * all result containers hidden, the style button hidden, and the settings row shown. It reads
     * style and originalText, so onCreate must set them first. Any exception is printed and the
     * remaining setup is skipped, which leaves the later view fields null.
     */
    private final void initView() {
        try {
            DrawableTextView leftButton = (DrawableTextView) findViewById(R.id.titlebar_leftbutton);
            this.leftButton = leftButton;
            if (leftButton != null) {
                leftButton.setOnClickListener(view -> initView$lambda$10$lambda$9(this, view));
            }
            // A fresh style with no source text gets a plain back arrow. Otherwise the title
            // button shows the "cancel" text with no icon.
            if (this.style == null && this.originalText == null) {
                DrawableTextView leftDrawableButton = this.leftButton;
                if (leftDrawableButton != null) {
                    leftDrawableButton.setLeftDrawable(R.drawable.back);
                }
                TextView leftTextButton = this.leftButton;
                if (leftTextButton != null) {
                    leftTextButton.setText("");
                }
            } else {
                DrawableTextView leftDrawableButton = this.leftButton;
                if (leftDrawableButton != null) {
                    leftDrawableButton.setLeftDrawable(null);
                }
                TextView leftTextButton = this.leftButton;
                if (leftTextButton != null) {
                    leftTextButton.setText(getResources().getString(R.string.web_style_edit_cancel));
                }
            }
            this.loadingImage = (SimpleDraweeView) findViewById(R.id.loading_image);
            this.loadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
            this.translationStyleContainer = (LinearLayout) findViewById(R.id.translation_style_container);
            this.customInputView = (CustomInputView) findViewById(R.id.custom_input_view);
            this.translateEditText = (TextView) findViewById(R.id.translate_edit_text);
            this.translateDescribe = (DrawableTextView) findViewById(R.id.translate_describe);
            this.sourceEditText = (EditText) findViewById(R.id.source_edit_text);
            this.styleLimitContainer = (LinearLayout) findViewById(R.id.translation_style_limit_container);
            TextView sourceEditText = this.sourceEditText;
            if (sourceEditText != null) {
                sourceEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        EditText editText = EditStyleActivity.this.sourceEditText;
                        // The source counter is measured on the current text. Under 30 characters,
                        // confirm is disabled in the unable colour and the count is highlighted
                        // over 400; at 30 or more, confirm is enabled in green and the 400 takes
                        // the resource colour. For example, 12 characters show "12/400" with
                        // confirm disabled, and 45 characters enable confirm.
                        int length = String.valueOf(editText != null ? editText.getText() : null).length();
                        if (length < 30) {
                            TextView confirmView = EditStyleActivity.this.sourceEditConfirm;
                            if (confirmView != null) {
                                confirmView.setEnabled(false);
                            }
                            TextView confirmView2 = EditStyleActivity.this.sourceEditConfirm;
                            if (confirmView2 != null) {
                                confirmView2.setTextColor(EditStyleActivity.this.getResources().getColor(R.color.bt_unable));
                            }
                            TextView limitView = EditStyleActivity.this.sourceLimit;
                            if (limitView != null) {
                                EditText editText2 = EditStyleActivity.this.sourceEditText;
                                // With an empty argument array, String.format returns this markup
                                // as built, since it holds no format specifiers.
                                String format = String.format(new StringBuilder().append("<font color='#FA5246'>")
                                        .append(String.valueOf(editText2 != null ? editText2.getText() : null).length())
                                        .append("</font>/400").toString(), Arrays.copyOf(new Object[0], 0));
                                Intrinsics.checkNotNullExpressionValue(format, "format(...)");
                                limitView.setText(Html.fromHtml(format));
                            }
                        } else {
                            TextView confirmView = EditStyleActivity.this.sourceEditConfirm;
                            if (confirmView != null) {
                                confirmView.setEnabled(true);
                            }
                            TextView confirmView2 = EditStyleActivity.this.sourceEditConfirm;
                            if (confirmView2 != null) {
                                confirmView2.setTextColor(EditStyleActivity.this.getResources().getColor(R.color.text_green));
                            }
                            TextView limitView = EditStyleActivity.this.sourceLimit;
                            if (limitView != null) {
                                EditText editText2 = EditStyleActivity.this.sourceEditText;
                                String format = String.format(new StringBuilder()
                                        .append(String.valueOf(editText2 != null ? editText2.getText() : null).length())
                                        .append("/<font color=\"")
                                        .append(EditStyleActivity.this.getResources().getString(R.string.web_text_color5))
                                        .append("\">400</font>").toString(), Arrays.copyOf(new Object[0], 0));
                                Intrinsics.checkNotNullExpressionValue(format, "format(...)");
                                limitView.setText(Html.fromHtml(format));
                            }
                        }
                        // Truncation to 400 runs only when no originalText is given. Setting the
                        // cut text fires this watcher again with 400 characters, which takes the
                        // 30-or-more branch and does not cut again. For example, pasting 410
                        // characters keeps the first 400, puts the cursor at 400 and shows the
                        // limit toast.
                        if (EditStyleActivity.this.originalText == null && length > 400) {
                            TextView sourceView = EditStyleActivity.this.sourceEditText;
                            if (sourceView != null) {
                                sourceView.setText(s != null ? s.subSequence(0, 400) : null);
                            }
                            EditText editText3 = EditStyleActivity.this.sourceEditText;
                            if (editText3 != null) {
                                editText3.setSelection(400);
                            }
                            EditStyleActivity editStyleActivity = EditStyleActivity.this;
                            ToastUtils.showLongToast(editStyleActivity, editStyleActivity.getString(R.string.original_limit));
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
            }
            this.sourceLimit = (TextView) findViewById(R.id.source_limit);
            this.scrollView = (NestedScrollView) findViewById(R.id.scroll_view);
            TextView sourceEditCancel = (TextView) findViewById(R.id.source_edit_cancel);
            this.sourceEditCancel = sourceEditCancel;
            if (sourceEditCancel != null) {
                sourceEditCancel.setOnClickListener(view -> initView$lambda$12$lambda$11(this, view));
            }
            TextView sourceEditConfirm = (TextView) findViewById(R.id.source_edit_confirm);
            this.sourceEditConfirm = sourceEditConfirm;
            if (sourceEditConfirm != null) {
                sourceEditConfirm.setOnClickListener(view -> initView$lambda$14$lambda$13(this, view));
            }
            DrawableTextView sourceEdit = (DrawableTextView) findViewById(R.id.source_edit);
            this.sourceEdit = sourceEdit;
            if (sourceEdit != null) {
                sourceEdit.setOnClickListener(view -> initView$lambda$16$lambda$15(this, view));
            }
            // Existing source text cannot be edited from this screen, so its edit button starts
            // hidden.
            if (this.originalText != null) {
                View view = this.sourceEdit;
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
            // Starting state: only the translation-settings row is visible. The resultReady
            // observer later switches the result containers.
            CustomInputView customInputView2 = this.customInputView;
            if (customInputView2 != null) {
                String string = getResources().getString(R.string.edit_style_hint);
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                customInputView2.setEditTextHint(string);
            }
            CustomInputView customInputView3 = this.customInputView;
            if (customInputView3 != null) {
                customInputView3.setCreateStyleContainerVisibility(false);
            }
            CustomInputView customInputView4 = this.customInputView;
            if (customInputView4 != null) {
                customInputView4.setStyleButVisibility(false);
            }
            CustomInputView customInputView5 = this.customInputView;
            if (customInputView5 != null) {
                customInputView5.setTranslateSetContainerVisibility(true);
            }
            CustomInputView customInputView6 = this.customInputView;
            if (customInputView6 != null) {
                customInputView6.setUpdateStyleContainerVisibility(false);
            }
            CustomInputView customInputView7 = this.customInputView;
            if (customInputView7 != null) {
                customInputView7.setEditTranslateNullStyleContainerVisibility(false);
            }
            CustomInputView customInputView8 = this.customInputView;
            if (customInputView8 != null) {
                customInputView8.setEditTranslateStyleContainerVisibility(false);
            }
            CustomInputView customInputView9 = this.customInputView;
            if (customInputView9 != null) {
                // Routes every prompt-editor action to the view model or to another screen.
                customInputView9.setOnStyleEditListener(new CustomInputView.StyleEditListener() {
                    @Override
                    public void onLangClick() {
                        // Opens the language direction popup, seeded with the view model's current
                        // source and target languages. The chosen pair goes to
                        // LanguagePairCallback. The checkNotNull calls sit inside the null check,
                        // so they do not throw here.
                        if (EditStyleActivity.this.viewModel != null) {
                            LanguageDirectionPopup2 languageDirectionPopup2 = new LanguageDirectionPopup2(EditStyleActivity.this, 0, new LanguagePairCallback(EditStyleActivity.this));
                            TranslationViewModel4 translationViewModel4 = EditStyleActivity.this.viewModel;
                            Intrinsics.checkNotNull(translationViewModel4);
                            CLanguage sourceLanguage = translationViewModel4.getSourceLang();
                            TranslationViewModel4 translationViewModel42 = EditStyleActivity.this.viewModel;
                            Intrinsics.checkNotNull(translationViewModel42);
                            languageDirectionPopup2.showWithLanguages(sourceLanguage, translationViewModel42.getTargetLang(), true);
                        }
                    }

                    @Override
                    public void onTypeClick(CustomInputView.InputMode type) {
                        // Opens the settings window on the tapped tab under editRequestCode. The
                        // one substitution: tapping STYLE while the current style is official
                        // opens PUBLIC_STYLE instead. For example, tapping STYLE with an official
                        // style sends PUBLIC_STYLE, and with a user style sends STYLE.
                        Intrinsics.checkNotNullParameter(type, "type");
                        Intent intent = new Intent(EditStyleActivity.this, TranslationSettingWindow.class);
                        TranslationViewModel4 translationViewModel4;
                        LiveData<TranslationStyleModel> styleData;
                        TranslationStyleModel translationStyleModel;
                        if (type == CustomInputView.InputMode.STYLE && (translationViewModel4 = EditStyleActivity.this.viewModel) != null
                                && (styleData = translationViewModel4.getStyleLive()) != null && (translationStyleModel = styleData.getValue()) != null
                                && translationStyleModel.isOfficial()) {
                            intent.putExtra("type", CustomInputView.InputMode.PUBLIC_STYLE);
                        } else {
                            intent.putExtra("type", type);
                        }
                        intent.putExtra("showNew", false);
                        intent.putExtra("showOfficeStyle", false);
                        intent.putExtra("isFromWeb", EditStyleActivity.this.fromWeb);
                        intent.putExtra("style", EditStyleActivity.this.style);
                        intent.putExtra("isCreated", EditStyleActivity.this.created);
                        intent.putExtra("isDark", EditStyleActivity.this.fromWeb);
                        EditStyleActivity.this.startActivityForResult(intent, EditStyleActivity.this.editRequestCode);
                    }

                    @Override
                    public void onStyleButClick() {
                        // While the model cannot use styles, the style button acts as a shortcut
                        // to the AI-model picker and nothing is translated.
                        if (!EditStyleActivity.this.editable) {
                            Intent intent = new Intent(EditStyleActivity.this, TranslationSettingWindow.class);
                            intent.putExtra("type", CustomInputView.InputMode.AIMODEL);
                            intent.putExtra("showNew", false);
                            intent.putExtra("isFromWeb", EditStyleActivity.this.fromWeb);
                            intent.putExtra("isCreated", EditStyleActivity.this.created);
                            intent.putExtra("style", EditStyleActivity.this.style);
                            intent.putExtra("isDark", EditStyleActivity.this.fromWeb);
                            EditStyleActivity.this.startActivityForResult(intent, EditStyleActivity.this.editRequestCode);
                            return;
                        }
                        KeyboardUtils2.hideSoftKeyboard(EditStyleActivity.this);
                        CustomInputView customInputView10 = EditStyleActivity.this.customInputView;
                        String eventPrompt = null;
                        // A null prompt from the editor skips everything below, so no event is
                        // logged and no translation runs.
                        if ((customInputView10 != null ? customInputView10.getEditText() : null) != null) {
                            CustomInputView customInputView11 = EditStyleActivity.this.customInputView;
                            String prompt = "";
                            String editText;
                            String trimmedPrompt;
                            if (customInputView11 == null || (editText = customInputView11.getEditText()) == null
                                    || (trimmedPrompt = StringsKt.trim(editText).toString()) == null) {
                                trimmedPrompt = "";
                            }
                            // Applies the same 200-character cap as the prompt watcher, counted
                            // after trimming. For example, a 201-character prompt shows the limit
                            // toast and stops, while "  formal  " passes as "formal".
                            if (trimmedPrompt.length() > 200) {
                                EditStyleActivity editStyleActivity = EditStyleActivity.this;
                                ToastUtils.showLongToast(editStyleActivity, editStyleActivity.getResources().getString(R.string.style_prompt_limit));
                                return;
                            }
                            // Logs the trimmed prompt with the user id. A JSONException only drops
                            // this event; the styled translation below still runs.
                            try {
                                JSONObject eventParams = new JSONObject();
                                CustomInputView customInputView13 = EditStyleActivity.this.customInputView;
                                if (customInputView13 != null) {
                                    String editText3 = customInputView13.getEditText();
                                    if (editText3 != null) {
                                        eventPrompt = StringsKt.trim(editText3).toString();
                                    }
                                }
                                eventParams.put("prompt", eventPrompt);
                                eventParams.put("type", "text");
                                eventParams.put("user_id", UserManager.getInstance().getUserId());
                                DataTrackingUtil.trackEventObject("debug_translation_style", eventParams);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Sends the trimmed prompt for a styled translation, with null
                            // becoming "".
                            TranslationViewModel4 translationViewModel4 = EditStyleActivity.this.viewModel;
                            if (translationViewModel4 != null) {
                                CustomInputView customInputView14 = EditStyleActivity.this.customInputView;
                                if (customInputView14 != null) {
                                    String editText4 = customInputView14.getEditText();
                                    if (editText4 != null) {
                                        prompt = StringsKt.trim(editText4).toString();
                                    }
                                }
                                translationViewModel4.translateWithStyle(prompt);
                            }
                        }
                    }

                    @Override
                    public void onTmpUseStyleClick() {
                        // Apply-once button. After tracking the click, it calls finishWithPrompt
                        // only when the trimmed prompt is non-empty. A whitespace-only prompt does
                        // nothing further.
                        DataTrackingUtil.trackSimpleEvent("click_use_once_translation_style_btn");
                        CustomInputView customInputView10 = EditStyleActivity.this.customInputView;
                        if (customInputView10 != null) {
                            String editText = customInputView10.getEditText();
                            if (editText != null) {
                                String trimmedPrompt = StringsKt.trim(editText).toString();
                                if (trimmedPrompt != null && trimmedPrompt.length() > 0) {
                                    TranslationViewModel4 translationViewModel4 = EditStyleActivity.this.viewModel;
                                    if (translationViewModel4 != null) {
                                        CustomInputView customInputView11 = EditStyleActivity.this.customInputView;
                                        String editText2;
                                        String prompt;
                                        if (customInputView11 == null || (editText2 = customInputView11.getEditText()) == null
                                                || (prompt = StringsKt.trim(editText2).toString()) == null) {
                                            prompt = "";
                                        }
                                        translationViewModel4.finishWithPrompt(prompt);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onUpdateStyleClick() {
                        // Opens CreateStyleActivity under createRequestCode to update the style.
                        // The current style object from the LiveData gets its system_prompt
                        // overwritten in place with the raw, untrimmed prompt before being passed
                        // on. textWords is added only when originalText is set.
                        LiveData<TranslationStyleModel> styleData;
                        DataTrackingUtil.trackSimpleEvent("click_update_translation_style_btn");
                        Intent intent = new Intent(EditStyleActivity.this, CreateStyleActivity.class);
                        if (EditStyleActivity.this.originalText != null) {
                            TranslationViewModel4 translationViewModel4 = EditStyleActivity.this.viewModel;
                            intent.putExtra("textWords", translationViewModel4 != null ? translationViewModel4.getTextWords() : null);
                        }
                        TranslationViewModel4 translationViewModel42 = EditStyleActivity.this.viewModel;
                        TranslationStyleModel translationStyleModelF = (translationViewModel42 == null || (styleData = translationViewModel42.getStyleLive()) == null) ? null : styleData.getValue();
                        if (translationStyleModelF != null) {
                            CustomInputView customInputView10 = EditStyleActivity.this.customInputView;
                            translationStyleModelF.setSystem_prompt(customInputView10 != null ? customInputView10.getEditText() : null);
                        }
                        intent.putExtra("style", translationStyleModelF);
                        intent.putExtra("formWeb", EditStyleActivity.this.fromWeb);
                        // A RESULT_OK return from this screen makes onActivityResult finish this
                        // activity too.
                        EditStyleActivity.this.startActivityForResult(intent, EditStyleActivity.this.createRequestCode);
                    }

                    @Override
                    public void onCancelStyleClick() {
                        // Discards the preview: it retranslates with the activity's own style,
                        // text and language, clears resultReady so the result containers hide,
                        // empties the prompt and focuses it for a new attempt.
                        TranslationViewModel4 translationViewModel4 = EditStyleActivity.this.viewModel;
                        if (translationViewModel4 != null) {
                            translationViewModel4.translateText(EditStyleActivity.this.style, EditStyleActivity.this.originalText, EditStyleActivity.this.inputLanguage);
                        }
                        TranslationViewModel4 translationViewModel42 = EditStyleActivity.this.viewModel;
                        if (translationViewModel42 != null) {
                            translationViewModel42.setResultReady(false);
                        }
                        CustomInputView customInputView10 = EditStyleActivity.this.customInputView;
                        if (customInputView10 != null) {
                            customInputView10.setEditText("");
                        }
                        CustomInputView customInputView11 = EditStyleActivity.this.customInputView;
                        if (customInputView11 != null) {
                            customInputView11.setEditTextFocus(true);
                        }
                        DataTrackingUtil.trackSimpleEvent("click_giveup_translation_style_btn");
                    }

                    @Override
                    public void onResetStyleClick() {
                        // Retry keeps the prompt text and only clears resultReady, which hides the
                        // result containers and lets editing resume.
                        TranslationViewModel4 translationViewModel4 = EditStyleActivity.this.viewModel;
                        if (translationViewModel4 != null) {
                            translationViewModel4.setResultReady(false);
                        }
                        DataTrackingUtil.trackSimpleEvent("click_retry_translation_style_btn");
                    }

                    @Override
                    public void onCreateStyleClick() {
                        LiveData<TranslationStyleModel> styleData;
                        // Saves the prompt as a style. With originalText, it opens
                        // CreateStyleActivity like update does, and also passes the raw prompt and
                        // textWords. Without originalText, it hands the prompt, with null becoming
                        // "", to the view model's openCreateStyle.
                        DataTrackingUtil.trackSimpleEvent("click_save_translation_style_btn");
                        if (EditStyleActivity.this.originalText != null) {
                            Intent intent = new Intent(EditStyleActivity.this, CreateStyleActivity.class);
                            TranslationViewModel4 translationViewModel4 = EditStyleActivity.this.viewModel;
                            TranslationStyleModel translationStyleModelF = (translationViewModel4 == null || (styleData = translationViewModel4.getStyleLive()) == null) ? null : styleData.getValue();
                            if (translationStyleModelF != null) {
                                CustomInputView customInputView10 = EditStyleActivity.this.customInputView;
                                translationStyleModelF.setSystem_prompt(customInputView10 != null ? customInputView10.getEditText() : null);
                            }
                            intent.putExtra("style", translationStyleModelF);
                            intent.putExtra("formWeb", EditStyleActivity.this.fromWeb);
                            CustomInputView customInputView11 = EditStyleActivity.this.customInputView;
                            intent.putExtra("prompt", customInputView11 != null ? customInputView11.getEditText() : null);
                            TranslationViewModel4 translationViewModel42 = EditStyleActivity.this.viewModel;
                            intent.putExtra("textWords", translationViewModel42 != null ? translationViewModel42.getTextWords() : null);
                            EditStyleActivity.this.startActivityForResult(intent, EditStyleActivity.this.createRequestCode);
                            return;
                        }
                        TranslationViewModel4 translationViewModel43 = EditStyleActivity.this.viewModel;
                        if (translationViewModel43 != null) {
                            CustomInputView customInputView12 = EditStyleActivity.this.customInputView;
                            String editText;
                            if (customInputView12 == null || (editText = customInputView12.getEditText()) == null) {
                                editText = "";
                            }
                            translationViewModel43.openCreateStyle(editText);
                        }
                    }
                });
            }
            CustomInputView customInputView10 = this.customInputView;
            if (customInputView10 != null) {
                customInputView10.setEditTextWatcher(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, final int before, final int count) {
                        // The style button follows non-blank prompt text only while editable. When
                        // not editable, its visibility is left as it is; for example, "   " hides
                        // it and " a" shows it.
                        if (EditStyleActivity.this.editable) {
                            CustomInputView customInputView11 = EditStyleActivity.this.customInputView;
                            if (customInputView11 != null) {
                                customInputView11.setStyleButVisibility(StringsKt.trim(String.valueOf(s)).toString().length() > 0);
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // If trimming leading whitespace changes the text, it is written back and
                        // the cursor moves to the end. For example, "  calm " becomes "calm " with
                        // the cursor at 5.
                        String text = String.valueOf(s);
                        String strTrim = StringsKt.trimStart((CharSequence) text).toString();
                        // Re-set the trimmed text without re-triggering this watcher
                        if (!Intrinsics.areEqual(text, strTrim)) {
                            CustomInputView customInputView11 = EditStyleActivity.this.customInputView;
                            if (customInputView11 != null) {
                                customInputView11.removeEditTextWatcher(this);
                            }
                            CustomInputView customInputView12 = EditStyleActivity.this.customInputView;
                            if (customInputView12 != null) {
                                customInputView12.setEditText(strTrim);
                            }
                            CustomInputView customInputView13 = EditStyleActivity.this.customInputView;
                            if (customInputView13 != null) {
                                customInputView13.setSelection(strTrim.length());
                            }
                            CustomInputView customInputView14 = EditStyleActivity.this.customInputView;
                            if (customInputView14 != null) {
                                customInputView14.setEditTextWatcher(this);
                            }
                        }
                        // The hint is shown only while the prompt is empty and cleared as soon as
                        // any text exists.
                        if (s == null || s.length() <= 0) {
                            CustomInputView customInputView15 = EditStyleActivity.this.customInputView;
                            if (customInputView15 != null) {
                                String string2 = EditStyleActivity.this.getResources().getString(R.string.edit_style_hint);
                                Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
                                customInputView15.setEditTextHint(string2);
                            }
                        } else {
                            CustomInputView customInputView16 = EditStyleActivity.this.customInputView;
                            if (customInputView16 != null) {
                                customInputView16.setEditTextHint("");
                            }
                        }
                        // Caps the prompt at 200 characters by deleting from the Editable, then
                        // writes the text back and moves the cursor to the end. For example,
                        // pasting 230 characters keeps the first 200, puts the cursor at 200 and
                        // shows the limit toast.
                        if (s != null && s.length() > 200) {
                            s.delete(200, s.length());
                            CustomInputView customInputView17 = EditStyleActivity.this.customInputView;
                            if (customInputView17 != null) {
                                customInputView17.setEditText(s.toString());
                            }
                            CustomInputView customInputView18 = EditStyleActivity.this.customInputView;
                            if (customInputView18 != null) {
                                customInputView18.setSelection(s.length());
                            }
                            EditStyleActivity editStyleActivity = EditStyleActivity.this;
                            ToastUtils.showLongToast(editStyleActivity, editStyleActivity.getString(R.string.style_prompt_limit));
                        }
                    }
                });
            }
            CustomInputView customInputView11 = this.customInputView;
            if (customInputView11 != null) {
                customInputView11.setEditTextFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Focus on the prompt has two roles. When not editable, gaining focus
                        // drops it again and opens the AI-model picker under editRequestCode. When
                        // editable, gaining focus marks the editor focused and, if a result is
                        // showing, clears resultReady so the result containers hide. Losing focus
                        // does nothing here.
                        Tracker.onFocusChange(v, hasFocus);
                        if (!EditStyleActivity.this.editable && hasFocus) {
                            CustomInputView customInputView12 = EditStyleActivity.this.customInputView;
                            if (customInputView12 != null) {
                                customInputView12.setEditTextFocus(false);
                            }
                            Intent intent = new Intent(EditStyleActivity.this, TranslationSettingWindow.class);
                            intent.putExtra("type", CustomInputView.InputMode.AIMODEL);
                            intent.putExtra("showNew", false);
                            intent.putExtra("isFromWeb", EditStyleActivity.this.fromWeb);
                            intent.putExtra("style", EditStyleActivity.this.style);
                            intent.putExtra("isCreated", EditStyleActivity.this.created);
                            intent.putExtra("isDark", EditStyleActivity.this.fromWeb);
                            EditStyleActivity.this.startActivityForResult(intent, EditStyleActivity.this.editRequestCode);
                            return;
                        }
                        if (hasFocus) {
                            CustomInputView customInputView13 = EditStyleActivity.this.customInputView;
                            if (customInputView13 != null) {
                                customInputView13.setEditTextFocus(true);
                            }
                            TranslationViewModel4 translationViewModel4 = EditStyleActivity.this.viewModel;
                            LiveData<Boolean> resultReadyData;
                            // A null resultReady value counts as false, so focus then changes
                            // nothing in the view model.
                            boolean resultReady = (translationViewModel4 != null && (resultReadyData = translationViewModel4.getResultReadyLive()) != null)
                                    ? Intrinsics.areEqual(resultReadyData.getValue(), Boolean.TRUE) : false;
                            if (resultReady) {
                                TranslationViewModel4 translationViewModel42 = EditStyleActivity.this.viewModel;
                                if (translationViewModel42 != null) {
                                    translationViewModel42.setResultReady(false);
                                }
                            }
                        }
                    }
                });
            }
            // The limit notice leads to the same AI-model picker as the focus and style-button
            // shortcuts.
            View styleLimitContainer = this.styleLimitContainer;
            if (styleLimitContainer != null) {
                styleLimitContainer.setOnClickListener(v -> initView$lambda$18$lambda$17(this, v));
            }
            // The animated loader is loaded from a "res" URI built on the drawable id and plays on
            // its own.
            Uri uriBuild = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.prompt_translate_loading)).build();
            com.facebook.drawee.controller.AbstractDraweeController controllerBuild = ((com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder) com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setUri(uriBuild).setAutoPlayAnimations(true)).build();
            Intrinsics.checkNotNullExpressionValue(controllerBuild, "build(...)");
            DraweeView draweeView = this.loadingImage;
            if (draweeView != null) {
                draweeView.setController(controllerBuild);
            }
            View translateDescribe = this.translateDescribe;
            if (translateDescribe != null) {
                translateDescribe.setOnClickListener(v -> initView$lambda$23$lambda$22(this, v));
            }
            View loadingLayout = this.loadingLayout;
            if (loadingLayout != null) {
                loadingLayout.setOnClickListener(v -> initView$lambda$24(v));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results under createRequestCode other than RESULT_OK are ignored. Results under
        // editRequestCode other than RESULT_OK are ignored too.
        super.onActivityResult(requestCode, resultCode, data);
        // A successful create or update closes this screen and reports RESULT_OK to its caller.
        if (requestCode == this.createRequestCode) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
                return;
            }
            return;
        }
        if (requestCode == this.editRequestCode && resultCode == RESULT_OK) {
            // A RESULT_OK from the settings window must carry data, or this throws.
            Intrinsics.checkNotNull(data);
            // When the settings window reports "reset_style", the style is reloaded from
            // AppSession: the selected style in created mode, otherwise the text style.
            if (data.getBooleanExtra("reset_style", false)) {
                this.style = this.created ? AppSession.Companion.getInstance().getSelectedStyle() : AppSession.Companion.getInstance().getTextStyle();
            }
            // In created mode, only the view model's style is updated and no translation is
            // requested here.
            if (this.created) {
                TranslationViewModel4 translationViewModel4 = this.viewModel;
                if (translationViewModel4 != null) {
                    translationViewModel4.updateStyle(this.style);
                    return;
                }
                return;
            }
            // Outside created mode, the text is retranslated with the possibly reloaded style.
            TranslationViewModel4 translationViewModel42 = this.viewModel;
            if (translationViewModel42 != null) {
                translationViewModel42.translateText(this.style, this.originalText, this.inputLanguage);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. The layout comes first so findViewById works, the extras are read
        // before initView because it reads style and originalText, and the observers are attached
        // before the first translation is requested.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_translation_style_edit);
        StatusBarUtil.setStatusBarColorRes(this, R.color.page_bg);
        TranslationStyleModel translationStyleModel = (TranslationStyleModel) getIntent().getSerializableExtra("style");
        this.fromWeb = getIntent().getBooleanExtra("isFromWeb", false);
        // An official style in the extra is ignored, so style stays null and the screen behaves as
        // creating. For example, an official style gives the back-arrow title and, once a result
        // is ready, the create container.
        if (translationStyleModel != null && !translationStyleModel.isOfficial()) {
            this.style = translationStyleModel;
        }
        TranslationViewModel4 translationViewModel4 = this.viewModel;
        if (translationViewModel4 != null) {
            translationViewModel4.setFormWeb(this.fromWeb);
        }
        this.originalText = getIntent().getStringExtra("originalText");
        this.inputLanguage = getIntent().getStringExtra("inputLanguage");
        // Muting the view model and the later LanguagePairCallback branch both depend on this
        // flag.
        this.created = getIntent().getBooleanExtra("isCreated", false);
        TranslationViewModel4 translationViewModel42 = this.viewModel;
        if (translationViewModel42 != null) {
            translationViewModel42.setMuted(this.created);
        }
        initView();
        observeViewModel();
        // The first translation may run with a null style or null text; the view model receives
        // them as they are.
        TranslationViewModel4 translationViewModel45 = this.viewModel;
        if (translationViewModel45 != null) {
            translationViewModel45.translateText(this.style, this.originalText, this.inputLanguage);
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the AppSession selection however the screen closes, including recreation after a
        // configuration change, and in addition to the clears on the back paths.
        super.onDestroy();
        AppSession.Companion.getInstance().clearSelectedState();
    }

}
