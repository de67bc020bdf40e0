/*
 * Shows a gray and a green text block, each with a translation line, as plain text or as furigana
 * text, and lets the user resize them, toggle kana and hear either block read aloud. onViewCreated
 * builds the view model from the activity, binds views, registers LiveData observers and then
 * attaches listeners. User input goes to the view model and comes back through those observers to
 * restyle the views. Language mode 1 governs the gray text and green translation, and mode 2
 * governs the gray translation and green text. onResume reloads the kana state and copies the
 * stored values back into the seek bar and checkbox.
 */
package com.evvabex.activity.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.utils.DensityUtils;
import com.evvabex.activity.utils.LanguageManager;
import com.evvabex.activity.view.FuriganaView;
import com.evvabex.activity.view.ReadAloudButton;
import com.evvabex.activity.view.TextSetSeekBar;

import app.translate.TranslationViewModel3;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class TextSetFragment extends Fragment {

    public static final Companion Companion = new Companion();

    /**
     * The seek bar's max (set in setListeners): progress 0 to 8 gives sizes 14 to 22.
     */
    public static final int MAX_TEXT_SIZE = 16 - 8;

    /**
     * Added to seek bar progress to form a text size and subtracted again in onResume; it is also
     * the lowest stored size that onResume will map back onto the seek bar.
     */
    private final int minTextSize = 14;

    /**
     * Created in onViewCreated from the hosting activity. Every use checks it for null, so a
     * callback that runs before creation does nothing.
     */
    private TranslationViewModel3 viewModel;
    private TextSetSeekBar textSeekBar;
    /**
     * Each plain TextView has a FuriganaView twin with the jp prefix. Both receive the same
     * string, and visibility decides which of the two is shown.
     */
    private TextView grayText;
    private TextView grayTranslateText;
    private TextView greenText;
    private TextView greenTranslateText;
    private FuriganaView jpGrayText;
    private FuriganaView jpGrayTranslateText;
    private FuriganaView jpGreenText;
    private FuriganaView jpGreenTranslateText;
    private AppCompatCheckBox japaneseKanaSwitch;
    private LinearLayout japaneseKanaLayout;
    /**
     * The isPlaying state of these two buttons acts as the lock that stops a second read-aloud
     * from starting while one is running.
     */
    private ReadAloudButton grayReadAloudButton;
    private ReadAloudButton greenReadAloudButton;

    public TextSetFragment() {
        // Passing the layout id lets Fragment inflate fragment_text_set itself, so no onCreateView
        // override is needed.
        super(R.layout.fragment_text_set);
    }

    /**
     * Holds the factory; newInstance only calls the no-argument constructor, so the fragment is
     * created without arguments.
     */
    public static final class Companion {

        private Companion() {
        }

        public final TextSetFragment newInstance() {
            return new TextSetFragment();
        }
    }

    /**
     * These static accessors let the playback listeners reach the button fields. The result is
     * null when the layout had no such button or when views were never bound.
     */
    public static final ReadAloudButton getGrayReadAloudButton(TextSetFragment fragment) {
        return fragment.grayReadAloudButton;
    }

    public static final ReadAloudButton getGreenReadAloudButton(TextSetFragment fragment) {
        return fragment.greenReadAloudButton;
    }

    /**
     * Order matters here. viewModel must exist before bindViews, because bindViews ends by
     * registering observers that each skip when viewModel is null. setListeners runs last because
     * it only attaches to fields that bindViews has already filled.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel = new TranslationViewModel3(requireActivity());
        bindViews();
        setListeners();
    }

    /**
     * Looks up every view from the fragment's root. If getView() is null, every field stays null
     * and each later step skips that view. The observers are registered only after all fields are
     * assigned, so their callbacks can reach every bound view.
     */
    private void bindViews() {
        View v = getView();

        textSeekBar = v != null ? (TextSetSeekBar) v.findViewById(R.id.text_seekbar) : null;
        grayText = v != null ? (TextView) v.findViewById(R.id.gray_text) : null;
        grayTranslateText = v != null ? (TextView) v.findViewById(R.id.gray_text_translate) : null;
        greenText = v != null ? (TextView) v.findViewById(R.id.green_text) : null;
        greenTranslateText = v != null ? (TextView) v.findViewById(R.id.green_translate) : null;
        jpGrayText = v != null ? (FuriganaView) v.findViewById(R.id.jp_gray_text) : null;
        jpGrayTranslateText = v != null ? (FuriganaView) v.findViewById(R.id.jp_gray_text_translate) : null;
        jpGreenText = v != null ? (FuriganaView) v.findViewById(R.id.jp_green_text) : null;
        jpGreenTranslateText = v != null ? (FuriganaView) v.findViewById(R.id.jp_green_text_translate) : null;
        japaneseKanaSwitch = v != null ? (AppCompatCheckBox) v.findViewById(R.id.show_japaneseKana_switch) : null;
        japaneseKanaLayout = v != null ? (LinearLayout) v.findViewById(R.id.show_japaneseKana_layout) : null;
        grayReadAloudButton = v != null ? (ReadAloudButton) v.findViewById(R.id.gray_sound_ripple_animation) : null;
        greenReadAloudButton = v != null ? (ReadAloudButton) v.findViewById(R.id.green_sound_ripple_animation) : null;

        observeViewModel();
    }

    private void setListeners() {
        if (textSeekBar != null) {
            // Progress runs from 0 to MAX_TEXT_SIZE, and onProgressChanged shifts it by
            // minTextSize.
            textSeekBar.setMax(MAX_TEXT_SIZE);
            textSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags are forwarded, so the programmatic setProgress in onResume
                    // does not write back. For example, progress 3 gives size 17, and selectIndex
                    // receives 17; the selected-index observer then applies whatever that LiveData
                    // emits.
                    if (fromUser) {
                        // the seek bar starts at the minimum text size
                        int textSize = progress + minTextSize;
                        if (viewModel != null) {
                            viewModel.selectIndex(textSize);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Tracker is told only when a drag ends, not on every progress step.
                    Tracker.onStopTrackingTouch(seekBar);
                }
            });
        }

        if (japaneseKanaSwitch != null) {
            // Any change to the check state is reported to Tracker and sent to setDialogueMode.
            // That includes a tap and also setChecked calls from the dialogue observer or
            // onResume, because CompoundButton calls this listener whenever the state actually
            // flips.
            japaneseKanaSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                Tracker.onCheckedChanged(buttonView, isChecked);
                if (viewModel != null) {
                    viewModel.setDialogueMode(isChecked);
                }
            });
        }
        if (grayReadAloudButton != null) {
            grayReadAloudButton.setOnClickListener(v -> {
                Tracker.onClick(v);
                // A tap is ignored while either button is playing, so at most one read-aloud runs
                // at a time across both blocks. The playback listeners' play and stop calls drive
                // the isPlaying state.
                if ((greenReadAloudButton != null && greenReadAloudButton.isPlaying())
                        || (grayReadAloudButton != null && grayReadAloudButton.isPlaying())) {
                    return;
                }
                if (viewModel != null) {
                    // Each tap gets a new listener, which animates the gray button from the start
                    // of speech until completion.
                    viewModel.speakSourceText(new GrayPlaybackListener(this));
                }
            });
        }
        if (greenReadAloudButton != null) {
            greenReadAloudButton.setOnClickListener(v -> {
                Tracker.onClick(v);
                if ((greenReadAloudButton != null && greenReadAloudButton.isPlaying())
                        || (grayReadAloudButton != null && grayReadAloudButton.isPlaying())) {
                    return;
                }
                if (viewModel != null) {
                    // The green block speaks the target text, and its listener animates the green
                    // button instead of the gray one.
                    viewModel.speakTargetText(new GreenPlaybackListener(this));
                }
            });
        }
    }

    /**
     * Registers six observers, each wrapped in FunctionObserver, on the view lifecycle owner. They
     * are removed along with the fragment's view, and LiveData gives each one the latest value
     * once that view is started. Each block skips its work when viewModel or its LiveData is null.
     */
    private void observeViewModel() {
        if (viewModel != null) {
            LiveData live = viewModel.getTranslation1Live();
            if (live != null) {
                // The gray text follows language mode 1, and a null string is shown as empty. For
                // Japanese, the furigana view gets line spacing of three times the current size
                // (size 18 gives 54, no size gives 0) and becomes visible. The plain view turns
                // INVISIBLE, so it keeps its space. Otherwise the furigana view is GONE.
                live.observe(getViewLifecycleOwner(), new FunctionObserver((Function1<String, Unit>) (v) -> {
                    if (grayText != null) {
                        grayText.setText(v != null ? v : "");
                    }
                    if (jpGrayText != null) {
                        jpGrayText.setText(v != null ? v : "");
                    }
                    String langCode = LanguageManager.Companion.getInstance().getLanguageMode1().getLanguage_code();
                    if (Intrinsics.areEqual(langCode, "ja")) {
                        LiveData sizeLive = viewModel != null ? viewModel.getSelectedIndexLive() : null;
                        Integer textSize = sizeLive != null ? (Integer) sizeLive.getValue() : null;
                        float spacing = 3 * (textSize != null ? textSize : 0);
                        if (jpGrayText != null) {
                            jpGrayText.setLineSpacing(spacing);
                        }
                        if (jpGrayText != null) {
                            jpGrayText.setVisibility(View.VISIBLE);
                        }
                        if (grayText != null) {
                            grayText.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        if (jpGrayText != null) {
                            jpGrayText.setVisibility(View.GONE);
                        }
                        if (grayText != null) {
                            grayText.setVisibility(View.VISIBLE);
                        }
                    }
                    return Unit.INSTANCE;
                }));
            }
        }
        if (viewModel != null) {
            LiveData live = viewModel.getFurigana1Live();
            if (live != null) {
                // furigana1 fills the gray translation pair and checks language mode 2, the same
                // pairing applyTextSize uses. Its spacing and visibility steps match the gray text
                // observer.
                live.observe(getViewLifecycleOwner(), new FunctionObserver((Function1<String, Unit>) (v) -> {
                    if (grayTranslateText != null) {
                        grayTranslateText.setText(v != null ? v : "");
                    }
                    if (jpGrayTranslateText != null) {
                        jpGrayTranslateText.setText(v != null ? v : "");
                    }
                    String langCode = LanguageManager.Companion.getInstance().getLanguageMode2().getLanguage_code();
                    if (Intrinsics.areEqual(langCode, "ja")) {
                        LiveData sizeLive = viewModel != null ? viewModel.getSelectedIndexLive() : null;
                        Integer textSize = sizeLive != null ? (Integer) sizeLive.getValue() : null;
                        float spacing = 3 * (textSize != null ? textSize : 0);
                        if (jpGrayTranslateText != null) {
                            jpGrayTranslateText.setLineSpacing(spacing);
                        }
                        if (jpGrayTranslateText != null) {
                            jpGrayTranslateText.setVisibility(View.VISIBLE);
                        }
                        if (grayTranslateText != null) {
                            grayTranslateText.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        if (jpGrayTranslateText != null) {
                            jpGrayTranslateText.setVisibility(View.GONE);
                        }
                        if (grayTranslateText != null) {
                            grayTranslateText.setVisibility(View.VISIBLE);
                        }
                    }
                    return Unit.INSTANCE;
                }));
            }
        }
        if (viewModel != null) {
            LiveData live = viewModel.getTranslation2Live();
            if (live != null) {
                // The green text checks language mode 2, as the gray translation does, and follows
                // the same spacing and visibility rules.
                live.observe(getViewLifecycleOwner(), new FunctionObserver((Function1<String, Unit>) (v) -> {
                    if (greenText != null) {
                        greenText.setText(v != null ? v : "");
                    }
                    if (jpGreenText != null) {
                        jpGreenText.setText(v != null ? v : "");
                    }
                    String langCode = LanguageManager.Companion.getInstance().getLanguageMode2().getLanguage_code();
                    if (Intrinsics.areEqual(langCode, "ja")) {
                        LiveData sizeLive = viewModel != null ? viewModel.getSelectedIndexLive() : null;
                        Integer textSize = sizeLive != null ? (Integer) sizeLive.getValue() : null;
                        float spacing = 3 * (textSize != null ? textSize : 0);
                        if (jpGreenText != null) {
                            jpGreenText.setLineSpacing(spacing);
                        }
                        if (jpGreenText != null) {
                            jpGreenText.setVisibility(View.VISIBLE);
                        }
                        if (greenText != null) {
                            greenText.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        if (jpGreenText != null) {
                            jpGreenText.setVisibility(View.GONE);
                        }
                        if (greenText != null) {
                            greenText.setVisibility(View.VISIBLE);
                        }
                    }
                    return Unit.INSTANCE;
                }));
            }
        }
        if (viewModel != null) {
            LiveData live = viewModel.getFurigana2Live();
            if (live != null) {
                // The green translation checks language mode 1, as the gray text does, and follows
                // the same rules.
                live.observe(getViewLifecycleOwner(), new FunctionObserver((Function1<String, Unit>) (v) -> {
                    if (greenTranslateText != null) {
                        greenTranslateText.setText(v != null ? v : "");
                    }
                    if (jpGreenTranslateText != null) {
                        jpGreenTranslateText.setText(v != null ? v : "");
                    }
                    String langCode = LanguageManager.Companion.getInstance().getLanguageMode1().getLanguage_code();
                    if (Intrinsics.areEqual(langCode, "ja")) {
                        LiveData sizeLive = viewModel != null ? viewModel.getSelectedIndexLive() : null;
                        Integer textSize = sizeLive != null ? (Integer) sizeLive.getValue() : null;
                        float spacing = 3 * (textSize != null ? textSize : 0);
                        if (jpGreenTranslateText != null) {
                            jpGreenTranslateText.setLineSpacing(spacing);
                        }
                        if (jpGreenTranslateText != null) {
                            jpGreenTranslateText.setVisibility(View.VISIBLE);
                        }
                        if (greenTranslateText != null) {
                            greenTranslateText.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        if (jpGreenTranslateText != null) {
                            jpGreenTranslateText.setVisibility(View.GONE);
                        }
                        if (greenTranslateText != null) {
                            greenTranslateText.setVisibility(View.VISIBLE);
                        }
                    }
                    return Unit.INSTANCE;
                }));
            }
        }
        if (viewModel != null) {
            LiveData live = viewModel.getSelectedIndexLive();
            if (live != null) {
                live.observe(getViewLifecycleOwner(), new FunctionObserver((Function1<Integer, Unit>) (v) -> {
                    // A null size is applied as 0.
                    applyTextSize(v != null ? v : 0);
                    return Unit.INSTANCE;
                }));
            }
        }
        if (viewModel != null) {
            LiveData live = viewModel.getDialogueLive();
            if (live != null) {
                // Pushes the kana state into both the checkbox and the view visibilities, treating
                // null as false. If the checkbox state flips, its listener sends the same value
                // back to setDialogueMode.
                live.observe(getViewLifecycleOwner(), new FunctionObserver((Function1<Boolean, Unit>) (v) -> {
                    if (japaneseKanaSwitch != null) {
                        japaneseKanaSwitch.setChecked(v != null ? v : false);
                    }
                    updateKanaVisibility(v != null ? v : false);
                    return Unit.INSTANCE;
                }));
            }
        }
    }

    /**
     * Resizes all eight text views from one size value. FuriganaView sizes are converted from dp
     * to pixels, with the furigana four dp smaller (size 18 gives 18 dp for the text and 14 dp for
     * the furigana). Plain TextViews get the raw value through setTextSize, which Android reads as
     * sp. Line spacing of three times the size, so 54 for size 18, is set only on furigana views
     * whose language mode is Japanese.
     */
    private void applyTextSize(int progress) {
        if (jpGrayText != null) {
            jpGrayText.setTextSize(DensityUtils.dpToPx(requireContext(), progress));
        }
        if (jpGreenTranslateText != null) {
            jpGreenTranslateText.setTextSize(DensityUtils.dpToPx(requireContext(), progress));
        }
        if (jpGrayTranslateText != null) {
            jpGrayTranslateText.setTextSize(DensityUtils.dpToPx(requireContext(), progress));
        }
        if (jpGreenText != null) {
            jpGreenText.setTextSize(DensityUtils.dpToPx(requireContext(), progress));
        }
        float dimenInPX = DensityUtils.dpToPx(requireContext(), progress - 4);
        if (jpGreenText != null) {
            jpGreenText.setFuriganaSize(dimenInPX);
        }
        if (jpGrayTranslateText != null) {
            jpGrayTranslateText.setFuriganaSize(dimenInPX);
        }
        if (jpGrayText != null) {
            jpGrayText.setFuriganaSize(dimenInPX);
        }
        if (jpGreenTranslateText != null) {
            jpGreenTranslateText.setFuriganaSize(dimenInPX);
        }
        if (grayText != null) {
            grayText.setTextSize(progress);
        }
        if (greenTranslateText != null) {
            greenTranslateText.setTextSize(progress);
        }
        if (grayTranslateText != null) {
            grayTranslateText.setTextSize(progress);
        }
        if (greenText != null) {
            greenText.setTextSize(progress);
        }
        float lineSpacing = 3 * progress;
        // Mode 1 covers the gray text and green translation. Mode 2 below covers the gray
        // translation and green text, the same pairing the observers use.
        if (Intrinsics.areEqual(LanguageManager.Companion.getInstance().getLanguageMode1().getLanguage_code(), "ja")) {
            if (jpGrayText != null) {
                jpGrayText.setLineSpacing(lineSpacing);
            }
            if (jpGreenTranslateText != null) {
                jpGreenTranslateText.setLineSpacing(lineSpacing);
            }
        }
        if (Intrinsics.areEqual(LanguageManager.Companion.getInstance().getLanguageMode2().getLanguage_code(), "ja")) {
            if (jpGrayTranslateText != null) {
                jpGrayTranslateText.setLineSpacing(lineSpacing);
            }
            if (jpGreenText != null) {
                jpGreenText.setLineSpacing(lineSpacing);
            }
        }
    }

    /**
     * Acts only when at least one language mode is Japanese; otherwise visibilities stay as the
     * text observers left them. When it does act, all four furigana views and all four plain views
     * switch together, including the pair whose language is not Japanese. Showing kana makes the
     * furigana views VISIBLE and the plain ones INVISIBLE. Hiding kana makes the furigana views
     * GONE and the plain ones VISIBLE.
     */
    private void updateKanaVisibility(boolean showKana) {
        String jaCode = "ja";
        if (Intrinsics.areEqual(jaCode, LanguageManager.Companion.getInstance().getLanguageMode1().getLanguage_code())
                || Intrinsics.areEqual(jaCode, LanguageManager.Companion.getInstance().getLanguageMode2().getLanguage_code())) {
            if (showKana) {
                if (jpGrayText != null) {
                    jpGrayText.setVisibility(View.VISIBLE);
                }
                if (jpGreenTranslateText != null) {
                    jpGreenTranslateText.setVisibility(View.VISIBLE);
                }
                if (jpGrayTranslateText != null) {
                    jpGrayTranslateText.setVisibility(View.VISIBLE);
                }
                if (jpGreenText != null) {
                    jpGreenText.setVisibility(View.VISIBLE);
                }
                if (grayText != null) {
                    grayText.setVisibility(View.INVISIBLE);
                }
                if (greenTranslateText != null) {
                    greenTranslateText.setVisibility(View.INVISIBLE);
                }
                if (grayTranslateText != null) {
                    grayTranslateText.setVisibility(View.INVISIBLE);
                }
                if (greenText != null) {
                    greenText.setVisibility(View.INVISIBLE);
                }
            } else {
                if (jpGrayText != null) {
                    jpGrayText.setVisibility(View.GONE);
                }
                if (jpGreenTranslateText != null) {
                    jpGreenTranslateText.setVisibility(View.GONE);
                }
                if (jpGrayTranslateText != null) {
                    jpGrayTranslateText.setVisibility(View.GONE);
                }
                if (jpGreenText != null) {
                    jpGreenText.setVisibility(View.GONE);
                }
                if (grayText != null) {
                    grayText.setVisibility(View.VISIBLE);
                }
                if (greenTranslateText != null) {
                    greenTranslateText.setVisibility(View.VISIBLE);
                }
                if (grayTranslateText != null) {
                    grayTranslateText.setVisibility(View.VISIBLE);
                }
                if (greenText != null) {
                    greenText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * This and the other lifecycle overrides report the event to Tracker before calling super.
     */
    @Override
    public void onPause() {
        Tracker.onPause(this);
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Tracker.setUserVisibleHint(this, isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        Tracker.onResume(this);
        super.onResume();
        // A JSONException from loadDialogueState is printed and ignored, so resume continues with
        // whatever kana value the LiveData already holds.
        if (viewModel != null) {
            try {
                viewModel.loadDialogueState();
            } catch (org.json.JSONException e) {
                e.printStackTrace();
            }
        }
        LiveData sizeLive = viewModel != null ? viewModel.getSelectedIndexLive() : null;
        Integer current = sizeLive != null ? (Integer) sizeLive.getValue() : null;
        // Only sizes at or above minTextSize map back to a progress; for example, 20 becomes 6. A
        // missing value, or one below 14 such as 0, leaves the seek bar where it is.
        if (current != null && current >= minTextSize) {
            if (textSeekBar != null) {
                textSeekBar.setProgress(current - minTextSize);
            }
        }
        // A missing kana value unchecks the box. If the box was checked, its listener then sends
        // false to setDialogueMode.
        if (japaneseKanaSwitch != null) {
            LiveData dialogueLive = viewModel != null ? viewModel.getDialogueLive() : null;
            Boolean showKana = dialogueLive != null ? (Boolean) dialogueLive.getValue() : null;
            japaneseKanaSwitch.setChecked(showKana != null ? showKana : false);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Tracker.onHiddenChanged(this, hidden);
        super.onHiddenChanged(hidden);
    }
}
