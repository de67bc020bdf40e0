/*
 * Text-settings screen showing two sample pairs, gray and green, where each text exists both as a
 * plain TextView and as a FuriganaView, with controls for text size and kana display.
 * TranslationViewModel3 holds the state: initView subscribes six LiveData streams whose observers
 * set the texts, sizes, line spacing and which view of each pair is shown. User input goes back
 * into the view model: the seek bar selects a size, the checkbox sets dialogue mode, the toolbar's
 * right action resets it, and the read-aloud buttons start speech. onCreate builds the view model
 * before initView and setListener, and onResume reloads stored state into the seek bar and
 * checkbox.
 */
package com.evvabex.activity.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.lifecycle.LiveData;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.utils.DensityUtils;
import com.evvabex.activity.utils.LanguageManager;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.view.CommonToolbar;
import com.evvabex.activity.view.FuriganaView;
import com.evvabex.activity.view.ReadAloudButton;
import com.evvabex.activity.view.TextSetSeekBar;

import app.translate.TranslationViewModel3;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class TextSetActivity extends BaseActivity {
    public static final int $stable = 8;
    // Smallest text size; the seek bar's progress is counted from it
    private final int seekBarOffset;
    /**
     * Package-private so the green synthesizer listener can reach it; null until initView finds
     * it.
     */
    ReadAloudButton greenReadAloudButton;
    private TextSetSeekBar textSeekBar;
    private CommonToolbar toolbar;
    private TextView grayText;
    private TextView grayTextTranslation;
    private TextView greenText;
    private TextView greenTextTranslation;
    private FuriganaView jpGrayText;
    private FuriganaView jpGrayTextTranslation;
    private FuriganaView jpGreenText;
    private FuriganaView jpGreenTextTranslation;
    private LinearLayout kanaLayout;
    private AppCompatCheckBox kanaSwitch;
    /**
     * Read by the gray synthesizer listener and by both click handlers to tell whether speech is
     * already running.
     */
    ReadAloudButton grayReadAloudButton;
    /**
     * Captured once in the constructor; applyKanaVisibility tests these copies, while the
     * apply*Text observers ask LanguageManager again on every update.
     */
    private String sourceLanguageCode;
    private String targetLanguageCode;
    /**
     * Created in onCreate; every use null-checks it, so with no view model no observers are
     * registered and no input is stored.
     */
    private TranslationViewModel3 viewModel;

    /**
     * Observer for translation1Live: writes the text into both gray views, showing null as empty,
     * then picks the visible view from the first language mode. For Japanese the furigana view is
     * shown with line spacing of the selected size times 3 (size 16 gives 48) and the plain view
     * becomes INVISIBLE, which keeps its layout space; otherwise the furigana view is GONE.
     * Returns Unit to fit the Kotlin function type.
     */
    private static final Unit applyGrayText(TextSetActivity activity, String text) {
        TextView textView = activity.grayText;
        if (textView != null) {
            if (text == null) {
                text = "";
            }
            textView.setText(text);
        }
        FuriganaView furiganaView = activity.jpGrayText;
        if (furiganaView != null) {
            if (text == null) {
                text = "";
            }
            furiganaView.setText(text);
        }
        String language_code = LanguageManager.Companion.getInstance().getLanguageMode1().getLanguage_code();
        if (Intrinsics.areEqual(language_code, "ja")) {
            TranslationViewModel3 viewModel = activity.viewModel;
            LiveData selectedIndexLive;
            Integer num;
            int intValue;
            // A missing view model, LiveData or value falls back to 0, which gives zero line
            // spacing.
            if (viewModel != null && (selectedIndexLive = viewModel.getSelectedIndexLive()) != null && (num = (Integer) selectedIndexLive.getValue()) != null) {
                intValue = num;
            } else {
                intValue = 0;
            }
            float lineSpacing = intValue * 3.0f;
            FuriganaView furiganaView2 = activity.jpGrayText;
            if (furiganaView2 != null) {
                furiganaView2.setLineSpacing(lineSpacing);
            }
            FuriganaView furiganaView3 = activity.jpGrayText;
            if (furiganaView3 != null) {
                furiganaView3.setVisibility(View.VISIBLE);
            }
            TextView textView2 = activity.grayText;
            if (textView2 != null) {
                textView2.setVisibility(View.INVISIBLE);
            }
        } else {
            FuriganaView furiganaView4 = activity.jpGrayText;
            if (furiganaView4 != null) {
                furiganaView4.setVisibility(View.GONE);
            }
            TextView textView3 = activity.grayText;
            if (textView3 != null) {
                textView3.setVisibility(View.VISIBLE);
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Observer for furigana1Live; the same steps as applyGrayText on the gray translation pair,
     * except that the view choice follows the second language mode.
     */
    private static final Unit applyGrayTranslation(TextSetActivity activity, String text) {
        TextView textView = activity.grayTextTranslation;
        if (textView != null) {
            if (text == null) {
                text = "";
            }
            textView.setText(text);
        }
        FuriganaView furiganaView = activity.jpGrayTextTranslation;
        if (furiganaView != null) {
            if (text == null) {
                text = "";
            }
            furiganaView.setText(text);
        }
        String language_code = LanguageManager.Companion.getInstance().getLanguageMode2().getLanguage_code();
        if (Intrinsics.areEqual(language_code, "ja")) {
            TranslationViewModel3 viewModel = activity.viewModel;
            LiveData selectedIndexLive;
            Integer num;
            int intValue;
            if (viewModel != null && (selectedIndexLive = viewModel.getSelectedIndexLive()) != null && (num = (Integer) selectedIndexLive.getValue()) != null) {
                intValue = num;
            } else {
                intValue = 0;
            }
            float lineSpacing = intValue * 3.0f;
            FuriganaView furiganaView2 = activity.jpGrayTextTranslation;
            if (furiganaView2 != null) {
                furiganaView2.setLineSpacing(lineSpacing);
            }
            FuriganaView furiganaView3 = activity.jpGrayTextTranslation;
            if (furiganaView3 != null) {
                furiganaView3.setVisibility(View.VISIBLE);
            }
            TextView textView2 = activity.grayTextTranslation;
            if (textView2 != null) {
                textView2.setVisibility(View.INVISIBLE);
            }
        } else {
            FuriganaView furiganaView4 = activity.jpGrayTextTranslation;
            if (furiganaView4 != null) {
                furiganaView4.setVisibility(View.GONE);
            }
            TextView textView3 = activity.grayTextTranslation;
            if (textView3 != null) {
                textView3.setVisibility(View.VISIBLE);
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Observer for translation2Live; the green text pair follows the second language mode, the
     * same side as the gray translation.
     */
    private static final Unit applyGreenText(TextSetActivity activity, String text) {
        TextView textView = activity.greenText;
        if (textView != null) {
            if (text == null) {
                text = "";
            }
            textView.setText(text);
        }
        FuriganaView furiganaView = activity.jpGreenText;
        if (furiganaView != null) {
            if (text == null) {
                text = "";
            }
            furiganaView.setText(text);
        }
        String language_code = LanguageManager.Companion.getInstance().getLanguageMode2().getLanguage_code();
        if (Intrinsics.areEqual(language_code, "ja")) {
            TranslationViewModel3 viewModel = activity.viewModel;
            LiveData selectedIndexLive;
            Integer num;
            int intValue;
            if (viewModel != null && (selectedIndexLive = viewModel.getSelectedIndexLive()) != null && (num = (Integer) selectedIndexLive.getValue()) != null) {
                intValue = num;
            } else {
                intValue = 0;
            }
            float lineSpacing = intValue * 3.0f;
            FuriganaView furiganaView2 = activity.jpGreenText;
            if (furiganaView2 != null) {
                furiganaView2.setLineSpacing(lineSpacing);
            }
            FuriganaView furiganaView3 = activity.jpGreenText;
            if (furiganaView3 != null) {
                furiganaView3.setVisibility(View.VISIBLE);
            }
            TextView textView2 = activity.greenText;
            if (textView2 != null) {
                textView2.setVisibility(View.INVISIBLE);
            }
        } else {
            TextView textView3 = activity.greenText;
            if (textView3 != null) {
                textView3.setVisibility(View.VISIBLE);
            }
            FuriganaView furiganaView4 = activity.jpGreenText;
            if (furiganaView4 != null) {
                furiganaView4.setVisibility(View.GONE);
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Observer for furigana2Live; the green translation pair follows the first language mode, the
     * same side as the gray text.
     */
    private static final Unit applyGreenTranslation(TextSetActivity activity, String text) {
        TextView textView = activity.greenTextTranslation;
        if (textView != null) {
            if (text == null) {
                text = "";
            }
            textView.setText(text);
        }
        FuriganaView furiganaView = activity.jpGreenTextTranslation;
        if (furiganaView != null) {
            if (text == null) {
                text = "";
            }
            furiganaView.setText(text);
        }
        String language_code = LanguageManager.Companion.getInstance().getLanguageMode1().getLanguage_code();
        if (Intrinsics.areEqual(language_code, "ja")) {
            TranslationViewModel3 viewModel = activity.viewModel;
            LiveData selectedIndexLive;
            Integer num;
            int intValue;
            if (viewModel != null && (selectedIndexLive = viewModel.getSelectedIndexLive()) != null && (num = (Integer) selectedIndexLive.getValue()) != null) {
                intValue = num;
            } else {
                intValue = 0;
            }
            float lineSpacing = intValue * 3.0f;
            FuriganaView furiganaView2 = activity.jpGreenTextTranslation;
            if (furiganaView2 != null) {
                furiganaView2.setLineSpacing(lineSpacing);
            }
            FuriganaView furiganaView3 = activity.jpGreenTextTranslation;
            if (furiganaView3 != null) {
                furiganaView3.setVisibility(View.VISIBLE);
            }
            TextView textView2 = activity.greenTextTranslation;
            if (textView2 != null) {
                textView2.setVisibility(View.INVISIBLE);
            }
        } else {
            FuriganaView furiganaView4 = activity.jpGreenTextTranslation;
            if (furiganaView4 != null) {
                furiganaView4.setVisibility(View.GONE);
            }
            TextView textView3 = activity.greenTextTranslation;
            if (textView3 != null) {
                textView3.setVisibility(View.VISIBLE);
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Observer for selectedIndexLive, which uses the selected value directly as a text size.
     * FuriganaViews get it converted to pixels by DensityUtils, while TextViews get it raw through
     * setTextSize(float), which Android reads as sp. A null size becomes 0 throughout.
     */
    private static final Unit applyTextSize(TextSetActivity activity, Integer size) {
        FuriganaView furiganaView = activity.jpGrayText;
        if (furiganaView != null) {
            furiganaView.setTextSize(DensityUtils.toPixels(activity, size != null ? size.intValue() : 0.0f));
        }
        FuriganaView furiganaView2 = activity.jpGreenTextTranslation;
        if (furiganaView2 != null) {
            furiganaView2.setTextSize(DensityUtils.toPixels(activity, size != null ? size.intValue() : 0.0f));
        }
        FuriganaView furiganaView3 = activity.jpGrayTextTranslation;
        if (furiganaView3 != null) {
            furiganaView3.setTextSize(DensityUtils.toPixels(activity, size != null ? size.intValue() : 0.0f));
        }
        FuriganaView furiganaView4 = activity.jpGreenText;
        if (furiganaView4 != null) {
            furiganaView4.setTextSize(DensityUtils.toPixels(activity, size != null ? size.intValue() : 0.0f));
        }
        // Furigana annotations are drawn 4 units smaller than the main text: size 18 gives
        // toPixels(14), and size 0 gives toPixels(-4).
        float pixels = DensityUtils.toPixels(activity, (size != null ? size.intValue() : 0) - 4.0f);
        FuriganaView furiganaView5 = activity.jpGreenText;
        if (furiganaView5 != null) {
            furiganaView5.setFuriganaSize(pixels);
        }
        FuriganaView furiganaView6 = activity.jpGrayTextTranslation;
        if (furiganaView6 != null) {
            furiganaView6.setFuriganaSize(pixels);
        }
        FuriganaView furiganaView7 = activity.jpGrayText;
        if (furiganaView7 != null) {
            furiganaView7.setFuriganaSize(pixels);
        }
        FuriganaView furiganaView8 = activity.jpGreenTextTranslation;
        if (furiganaView8 != null) {
            furiganaView8.setFuriganaSize(pixels);
        }
        TextView textView = activity.grayText;
        if (textView != null) {
            textView.setTextSize(size != null ? size.intValue() : 0.0f);
        }
        TextView textView2 = activity.greenTextTranslation;
        if (textView2 != null) {
            textView2.setTextSize(size != null ? size.intValue() : 0.0f);
        }
        TextView textView3 = activity.grayTextTranslation;
        if (textView3 != null) {
            textView3.setTextSize(size != null ? size.intValue() : 0.0f);
        }
        TextView textView4 = activity.greenText;
        if (textView4 != null) {
            textView4.setTextSize(size != null ? size.intValue() : 0.0f);
        }
        // A missing view model, LiveData or value leaves intValue at 0, so the line spacing
        // becomes 0.
        TranslationViewModel3 viewModel = activity.viewModel;
        int intValue = 0;
        if (viewModel != null) {
            LiveData selectedIndexLive = viewModel.getSelectedIndexLive();
            if (selectedIndexLive != null) {
                Integer selectedSize = (Integer) selectedIndexLive.getValue();
                if (selectedSize != null) {
                    intValue = selectedSize;
                }
            }
        }
        // Line spacing is recomputed from the current LiveData value, which while observing equals
        // size. It is applied only to the views whose language side is Japanese.
        float lineSpacing = intValue * 3.0f;
        LanguageManager.Companion companion = LanguageManager.COMPANION;
        // Mode 1 being Japanese affects the gray text and the green translation, and mode 2 the
        // gray translation and the green text, the same grouping the apply*Text observers use.
        if (Intrinsics.areEqual(companion.getInstance().getLanguageMode1().getLanguage_code(), "ja")) {
            FuriganaView furiganaView9 = activity.jpGrayText;
            if (furiganaView9 != null) {
                furiganaView9.setLineSpacing(lineSpacing);
            }
            FuriganaView furiganaView10 = activity.jpGreenTextTranslation;
            if (furiganaView10 != null) {
                furiganaView10.setLineSpacing(lineSpacing);
            }
        }
        if (Intrinsics.areEqual(companion.getInstance().getLanguageMode2().getLanguage_code(), "ja")) {
            FuriganaView furiganaView11 = activity.jpGrayTextTranslation;
            if (furiganaView11 != null) {
                furiganaView11.setLineSpacing(lineSpacing);
            }
            FuriganaView furiganaView12 = activity.jpGreenText;
            if (furiganaView12 != null) {
                furiganaView12.setLineSpacing(lineSpacing);
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Observer for dialogueLive: mirrors the flag into the checkbox. When either captured language
     * code is "ja", it switches all four pairs at once, either furigana VISIBLE with plain
     * INVISIBLE, or furigana GONE with plain VISIBLE; with no Japanese side, only the checkbox
     * changes. The text observers also set these visibilities, so whichever observer runs last
     * decides what is shown.
     */
    private static final Unit applyKanaVisibility(TextSetActivity activity, Boolean showKana) {
        AppCompatCheckBox appCompatCheckBox = activity.kanaSwitch;
        if (appCompatCheckBox != null) {
            // A null flag unchecks the box here, but the showKana.booleanValue() call below is not
            // guarded against null.
            appCompatCheckBox.setChecked(showKana != null ? showKana.booleanValue() : false);
        }
        if ("ja".equals(activity.sourceLanguageCode) || "ja".equals(activity.targetLanguageCode)) {
            if (showKana.booleanValue()) {
                FuriganaView furiganaView = activity.jpGrayText;
                if (furiganaView != null) {
                    furiganaView.setVisibility(View.VISIBLE);
                }
                FuriganaView furiganaView2 = activity.jpGreenTextTranslation;
                if (furiganaView2 != null) {
                    furiganaView2.setVisibility(View.VISIBLE);
                }
                FuriganaView furiganaView3 = activity.jpGrayTextTranslation;
                if (furiganaView3 != null) {
                    furiganaView3.setVisibility(View.VISIBLE);
                }
                FuriganaView furiganaView4 = activity.jpGreenText;
                if (furiganaView4 != null) {
                    furiganaView4.setVisibility(View.VISIBLE);
                }
                TextView textView = activity.grayText;
                if (textView != null) {
                    textView.setVisibility(View.INVISIBLE);
                }
                TextView textView2 = activity.greenTextTranslation;
                if (textView2 != null) {
                    textView2.setVisibility(View.INVISIBLE);
                }
                TextView textView3 = activity.grayTextTranslation;
                if (textView3 != null) {
                    textView3.setVisibility(View.INVISIBLE);
                }
                TextView textView4 = activity.greenText;
                if (textView4 != null) {
                    textView4.setVisibility(View.INVISIBLE);
                }
            } else {
                FuriganaView furiganaView5 = activity.jpGrayText;
                if (furiganaView5 != null) {
                    furiganaView5.setVisibility(View.GONE);
                }
                FuriganaView furiganaView6 = activity.jpGreenTextTranslation;
                if (furiganaView6 != null) {
                    furiganaView6.setVisibility(View.GONE);
                }
                FuriganaView furiganaView7 = activity.jpGrayTextTranslation;
                if (furiganaView7 != null) {
                    furiganaView7.setVisibility(View.GONE);
                }
                FuriganaView furiganaView8 = activity.jpGreenText;
                if (furiganaView8 != null) {
                    furiganaView8.setVisibility(View.GONE);
                }
                TextView textView5 = activity.grayText;
                if (textView5 != null) {
                    textView5.setVisibility(View.VISIBLE);
                }
                TextView textView6 = activity.greenTextTranslation;
                if (textView6 != null) {
                    textView6.setVisibility(View.VISIBLE);
                }
                TextView textView7 = activity.grayTextTranslation;
                if (textView7 != null) {
                    textView7.setVisibility(View.VISIBLE);
                }
                TextView textView8 = activity.greenText;
                if (textView8 != null) {
                    textView8.setVisibility(View.VISIBLE);
                }
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Checkbox listener: reports the change to Tracker, then stores it through setDialogueMode.
     * setChecked notifies only when the checked state actually changes, so applyKanaVisibility
     * echoing the current value does not call back here.
     */
    private static final void onKanaSwitchChanged(TextSetActivity activity, CompoundButton compoundButton, boolean isChecked) {
        Tracker.onCheckedChanged(compoundButton, isChecked);
        TranslationViewModel3 viewModel = activity.viewModel;
        if (viewModel != null) {
            viewModel.setDialogueMode(isChecked);
        }
    }

    // Reading aloud starts only while neither button is playing
    private static final void onGrayReadAloudClick(TextSetActivity activity, View view) {
        Tracker.onClick(view);
        ReadAloudButton greenButton = activity.greenReadAloudButton;
        // A null button counts as not playing, so a missing view never blocks speech.
        if (greenButton != null ? !greenButton.isPlaying() : true) {
            ReadAloudButton grayButton = activity.grayReadAloudButton;
            if (grayButton != null ? !grayButton.isPlaying() : true) {
                TranslationViewModel3 viewModel = activity.viewModel;
                if (viewModel != null) {
                    // A new listener is made per click, and its callbacks start and stop the gray
                    // button's playing state.
                    viewModel.speakSourceText(new TextSetActivity$GrayButtonSynthesizerListener(activity));
                }
            }
        }
    }

    /**
     * Green counterpart of onGrayReadAloudClick: the same check that neither button is playing,
     * then a new green listener is passed to speakTargetText.
     */
    private static final void onGreenReadAloudClick(TextSetActivity activity, View view) {
        Tracker.onClick(view);
        ReadAloudButton greenButton = activity.greenReadAloudButton;
        if (greenButton != null ? !greenButton.isPlaying() : true) {
            ReadAloudButton grayButton = activity.grayReadAloudButton;
            if (grayButton != null ? !grayButton.isPlaying() : true) {
                TranslationViewModel3 viewModel = activity.viewModel;
                if (viewModel != null) {
                    viewModel.speakTargetText(new TextSetActivity$GreenButtonSynthesizerListener(activity));
                }
            }
        }
    }

    /**
     * These fields are assigned only here, so language changes made in LanguageManager later do
     * not reach applyKanaVisibility while this activity lives.
     */
    public TextSetActivity() {
        LanguageManager.Companion companion = LanguageManager.COMPANION;
        this.sourceLanguageCode = companion.getInstance().getLanguageMode1().getLanguage_code();
        this.targetLanguageCode = companion.getInstance().getLanguageMode2().getLanguage_code();
        // Progress p on the seek bar maps to size 14 + p, so progress 0 is size 14.
        this.seekBarOffset = 14;
    }

    /**
     * Used by the toolbar's left action to close the screen.
     */
    private final void finishActivity() {
        finish();
    }

    /**
     * Binds every view field by id, then registers the observers; each subscription is skipped
     * when viewModel or its LiveData is null, so the view model must already exist.
     */
    private final void initView() {
        this.toolbar =  findViewById(R.id.title_bar);
        this.textSeekBar =  findViewById(R.id.text_seekbar);
        this.grayText =  findViewById(R.id.gray_text);
        this.grayTextTranslation =  findViewById(R.id.gray_text_translate);
        this.greenText =  findViewById(R.id.green_text);
        this.greenTextTranslation =  findViewById(R.id.green_translate);
        this.jpGrayText =  findViewById(R.id.jp_gray_text);
        this.jpGrayTextTranslation =  findViewById(R.id.jp_gray_text_translate);
        this.jpGreenText =  findViewById(R.id.jp_green_text);
        this.jpGreenTextTranslation =  findViewById(R.id.jp_green_text_translate);
        this.kanaSwitch =  findViewById(R.id.show_japaneseKana_switch);
        this.kanaLayout =  findViewById(R.id.show_japaneseKana_layout);
        this.grayReadAloudButton =  findViewById(R.id.gray_sound_ripple_animation);
        this.greenReadAloudButton =  findViewById(R.id.green_sound_ripple_animation);
        // Each observer is bound to this activity's lifecycle, so LiveData delivers the current
        // value once the activity starts and stops delivering when it is destroyed. furigana1Live
        // feeds the gray translation pair and furigana2Live the green translation pair.
        TranslationViewModel3 viewModel = this.viewModel;
        if (viewModel != null) {
            LiveData translation1Live = viewModel.getTranslation1Live();
            if (translation1Live != null) {
                translation1Live.observe(this, new TextSetActivity$FunctionObserver(value -> applyGrayText(this, (String) value)));
            }
        }
        TranslationViewModel3 viewModel1 = this.viewModel;
        if (viewModel1 != null) {
            LiveData furigana1Live = viewModel1.getFurigana1Live();
            if (furigana1Live != null) {
                furigana1Live.observe(this, new TextSetActivity$FunctionObserver(value -> applyGrayTranslation(this, (String) value)));
            }
        }
        TranslationViewModel3 viewModel2 = this.viewModel;
        if (viewModel2 != null) {
            LiveData translation2Live = viewModel2.getTranslation2Live();
            if (translation2Live != null) {
                translation2Live.observe(this, new TextSetActivity$FunctionObserver(value -> applyGreenText(this, (String) value)));
            }
        }
        TranslationViewModel3 viewModel3 = this.viewModel;
        if (viewModel3 != null) {
            LiveData furigana2Live = viewModel3.getFurigana2Live();
            if (furigana2Live != null) {
                furigana2Live.observe(this, new TextSetActivity$FunctionObserver(value -> applyGreenTranslation(this, (String) value)));
            }
        }
        TranslationViewModel3 viewModel4 = this.viewModel;
        if (viewModel4 != null) {
            LiveData selectedIndexLive = viewModel4.getSelectedIndexLive();
            if (selectedIndexLive != null) {
                // Seek-bar changes reach the views only through this observer, after selectIndex
                // updates the LiveData.
                selectedIndexLive.observe(this, new TextSetActivity$FunctionObserver(value -> applyTextSize(this, (Integer) value)));
            }
        }
        TranslationViewModel3 viewModel5 = this.viewModel;
        if (viewModel5 != null) {
            LiveData dialogueLive = viewModel5.getDialogueLive();
            if (dialogueLive != null) {
                // Checkbox changes come back here after setDialogueMode, and this observer then
                // updates the checkbox and the view visibility.
                dialogueLive.observe(this, new TextSetActivity$FunctionObserver(value -> applyKanaVisibility(this, (Boolean) value)));
            }
        }
    }

    /**
     * Connects user input to the view model; expects initView to have filled the fields, and skips
     * any listener whose view is null.
     */
    private final void setListener() {
        TextSetSeekBar textSetSeekBar = this.textSeekBar;
        if (textSetSeekBar != null) {
            textSetSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user are forwarded, so the setProgress calls in onResume
                    // and onRightClick never write the size back; progress 4 selects size 18.
                    if (fromUser) {
                        int index = progress + TextSetActivity.this.seekBarOffset;
                        TranslationViewModel3 viewModel = TextSetActivity.this.viewModel;
                        if (viewModel != null) {
                            viewModel.selectIndex(index);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Only reports the end of a drag to Tracker; sizes were already sent during
                    // onProgressChanged.
                    Tracker.onStopTrackingTouch(seekBar);
                }
            });
        }
        AppCompatCheckBox appCompatCheckBox = this.kanaSwitch;
        if (appCompatCheckBox != null) {
            appCompatCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onKanaSwitchChanged(this, buttonView, isChecked));
        }
        CommonToolbar commonToolbar = this.toolbar;
        if (commonToolbar != null) {
            commonToolbar.setOnEventListener(new CommonToolbar.ToolbarListener() {
                @Override
                public void onLeftClick(View view) {
                    TextSetActivity.this.finishActivity();
                }

                @Override
                public void onRightClick(View view) {
                    Integer selectedIndex;
                    LiveData selectedIndexLive;
                    TranslationViewModel3 viewModel = TextSetActivity.this.viewModel;
                    if (viewModel != null) {
                        // Resets the stored dialogue state, then reads the selected size again to
                        // move the seek bar to match it.
                        viewModel.resetDialogue();
                    }
                    TranslationViewModel3 viewModel1 = TextSetActivity.this.viewModel;
                    if (viewModel1 != null && (selectedIndexLive = viewModel1.getSelectedIndexLive()) != null) {
                        selectedIndex = (Integer) selectedIndexLive.getValue();
                    } else {
                        selectedIndex = null;
                    }
                    // A size below the offset would give negative progress, so the bar is left
                    // unchanged; size 20 sets progress 6.
                    if (selectedIndex != null && selectedIndex.intValue() >= TextSetActivity.this.seekBarOffset) {
                        TextSetSeekBar textSetSeekBar2 = TextSetActivity.this.textSeekBar;
                        if (textSetSeekBar2 != null) {
                            textSetSeekBar2.setProgress(selectedIndex.intValue() - TextSetActivity.this.seekBarOffset);
                        }
                    }
                }
            });
        }
        // Both handlers check both buttons, so a click while either button is playing does
        // nothing.
        ReadAloudButton readAloudButton = this.grayReadAloudButton;
        if (readAloudButton != null) {
            readAloudButton.setOnClickListener(view -> {
                onGrayReadAloudClick(this, view);
            });
        }
        ReadAloudButton readAloudButton2 = this.greenReadAloudButton;
        if (readAloudButton2 != null) {
            readAloudButton2.setOnClickListener(view -> {
                onGreenReadAloudClick(this, view);
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_set);
        StatusBarUtil.setDefaultNavigationBar(this);
        // Must come before initView and setListener, since both skip their view-model wiring when
        // this field is null.
        this.viewModel = new TranslationViewModel3(this);
        initView();
        setListener();
    }

    @Override
    protected void onResume() {
        Integer selectedIndex;
        LiveData selectedIndexLive;
        LiveData dialogueLive;
        Boolean dialogueOn;
        super.onResume();
        TranslationViewModel3 viewModel = this.viewModel;
        if (viewModel != null) {
            // A JSONException while loading is printed and ignored, so the screen keeps whatever
            // state the view model already holds.
            try {
                viewModel.loadDialogueState();
            } catch (org.json.JSONException e) {
                e.printStackTrace();
            }
        }
        TranslationViewModel3 viewModel2 = this.viewModel;
        if (viewModel2 != null && (selectedIndexLive = viewModel2.getSelectedIndexLive()) != null) {
            selectedIndex = (Integer) selectedIndexLive.getValue();
        } else {
            selectedIndex = null;
        }
        // Same mapping as the toolbar reset: size minus 14 becomes progress, and a size under 14
        // leaves the bar unchanged.
        if (selectedIndex != null && selectedIndex.intValue() >= this.seekBarOffset) {
            TextSetSeekBar textSetSeekBar = this.textSeekBar;
            if (textSetSeekBar != null) {
                textSetSeekBar.setProgress(selectedIndex.intValue() - this.seekBarOffset);
            }
        }
        // The checkbox follows dialogueLive and is unchecked when there is no value; if this
        // changes the box, onKanaSwitchChanged writes the same value back through setDialogueMode.
        AppCompatCheckBox appCompatCheckBox = this.kanaSwitch;
        if (appCompatCheckBox != null) {
            TranslationViewModel3 viewModel3 = this.viewModel;
            boolean checked;
            if (viewModel3 != null && (dialogueLive = viewModel3.getDialogueLive()) != null && (dialogueOn = (Boolean) dialogueLive.getValue()) != null) {
                checked = dialogueOn;
            } else {
                checked = false;
            }
            appCompatCheckBox.setChecked(checked);
        }
    }
}
