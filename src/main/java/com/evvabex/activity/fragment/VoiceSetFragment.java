/*
 * Shows the voice settings screen: it inflates its layout, builds a VoiceSettingsViewModel from
 * the host activity once the view exists, mirrors the model's LiveData values into text views,
 * check boxes and two ReadAloudButton ripples, and turns taps into model calls. onViewCreated sets
 * the model first, then bindViews looks up every view and starts the observers, then
 * setClickListeners wires the listeners; the view fields and the model are shared by all three.
 * Clicks, check changes and the pause, resume, visibility and hidden callbacks are also passed to
 * Tracker, and onResume asks the model to refresh.
 */
package com.evvabex.activity.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.view.ReadAloudButton;

import app.translate.VoiceSettingsViewModel;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class VoiceSetFragment extends Fragment {
    /**
     * Callers obtain the fragment through Companion.newInstance(); the null argument only selects
     * the marker constructor below.
     */
    public static final Companion Companion = new Companion(null);

    /**
     * Factory holder; newInstance takes no arguments, so the fragment needs no arguments
     * bundle.
     */
    public static final class Companion {
        public VoiceSetFragment newInstance() {
            return new VoiceSetFragment();
        }

        /**
         * The DefaultConstructorMarker parameter is ignored, so passing null simply reaches the
         * private constructor.
         */
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }
    }

    /**
     * Passing the layout resource to the Fragment constructor lets the base class inflate
     * fragment_voice_set, so no onCreateView override is needed.
     */
    public VoiceSetFragment() {
        super(R.layout.fragment_voice_set);
    }

    /**
     * View references filled by bindViews; each stays null if the view is missing or bindViews has
     * not run, which is why every listener and observer null-checks them.
     */
    private TextView grayTextTranslate;
    private TextView greenTranslate;
    private TextView speedAdjustment;
    private FrameLayout speedAdjustmentLayout;
    private ConstraintLayout grayLayout;
    private ConstraintLayout greenLayout;
    private TextView chineseAccent;
    private FrameLayout chineseAccentLayout;
    private TextView englishAccent;
    private FrameLayout englishAccentLayout;
    private TextView voiceSelection;
    private FrameLayout voiceSelectionLayout;
    private TextView chineseAccentText;
    private TextView englishAccentText;
    private AppCompatCheckBox autoReadVoiceTranslationSwitch;
    private AppCompatCheckBox autoReadTextTranslationSwitch;
    /**
     * Ripple buttons whose play and stop follow the source and target speaking LiveData; their
     * isPlaying state also gates the preview taps.
     */
    private ReadAloudButton grayRippleAnimation;
    private ReadAloudButton greenRippleAnimation;
    /**
     * Assigned in onViewCreated and null before that; every listener and observer reads it and
     * checks it before use.
     */
    private VoiceSettingsViewModel viewModel;

    /**
     * Looks up each view under getView(); if the root is null, every field becomes null. It ends
     * by calling observeViewModel, so the observers attach only after the fields they update are
     * set, and only if viewModel was already assigned.
     */
    private void bindViews() {
        View rootView = getView();
        grayTextTranslate = rootView != null ? rootView.findViewById(R.id.gray_text_translate) : null;
        greenTranslate = rootView != null ? rootView.findViewById(R.id.green_translate) : null;
        speedAdjustment = rootView != null ? rootView.findViewById(R.id.speed_adjustment) : null;
        speedAdjustmentLayout = rootView != null ? rootView.findViewById(R.id.speed_adjustment_layout) : null;
        chineseAccent = rootView != null ? rootView.findViewById(R.id.chinese_accent) : null;
        chineseAccentLayout = rootView != null ? rootView.findViewById(R.id.chinese_accent_layout) : null;
        englishAccent = rootView != null ? rootView.findViewById(R.id.english_accent) : null;
        englishAccentLayout = rootView != null ? rootView.findViewById(R.id.english_accent_layout) : null;
        voiceSelection = rootView != null ? rootView.findViewById(R.id.voice_selection) : null;
        voiceSelectionLayout = rootView != null ? rootView.findViewById(R.id.voice_selection_layout) : null;
        chineseAccentText = rootView != null ? rootView.findViewById(R.id.chinese_accent_text) : null;
        englishAccentText = rootView != null ? rootView.findViewById(R.id.english_accent_text) : null;
        grayLayout = rootView != null ? rootView.findViewById(R.id.voice_gary_layout) : null;
        greenLayout = rootView != null ? rootView.findViewById(R.id.voice_green_layout) : null;
        autoReadVoiceTranslationSwitch = rootView != null ? rootView.findViewById(R.id.auto_read_voice_translation_switch) : null;
        autoReadTextTranslationSwitch = rootView != null ? rootView.findViewById(R.id.auto_read_text_translation_switch) : null;
        grayRippleAnimation = rootView != null ? rootView.findViewById(R.id.gray_sound_ripple_animation) : null;
        greenRippleAnimation = rootView != null ? rootView.findViewById(R.id.green_sound_ripple_animation) : null;
        observeViewModel();
    }

    /**
     * Registers one listener per bound view; views that bindViews left null get none. Each
     * listener reads viewModel at tap time rather than capturing it at registration.
     */
    private void setClickListeners() {
        View voiceSelectionLayoutView = this.voiceSelectionLayout;
        if (voiceSelectionLayoutView != null) {
            voiceSelectionLayoutView.setOnClickListener((View it) -> {
                Tracker.onClick(it);
                VoiceSettingsViewModel voiceSettingsViewModel = viewModel;
                if (voiceSettingsViewModel != null) voiceSettingsViewModel.showVoicePicker();
            });
        }

        View grayLayoutView = this.grayLayout;
        if (grayLayoutView != null) {
            grayLayoutView.setOnClickListener((View it) -> {
                Tracker.onClick(it);
                // Ignore taps while either preview is still playing
                if (greenRippleAnimation != null && greenRippleAnimation.isPlaying()) return;
                if (grayRippleAnimation != null && grayRippleAnimation.isPlaying()) return;
                VoiceSettingsViewModel voiceSettingsViewModel = viewModel;
                // true is the gray side, whose ripple follows getSourceSpeaking; the green layout
                // passes false.
                if (voiceSettingsViewModel != null) voiceSettingsViewModel.speakPreview(true);
            });
        }

        View greenLayoutView = this.greenLayout;
        if (greenLayoutView != null) {
            greenLayoutView.setOnClickListener((View it) -> {
                Tracker.onClick(it);
                // Same guard as the gray layout: a tap is dropped while either ripple is playing,
                // so no second preview starts while one is shown.
                if (greenRippleAnimation != null && greenRippleAnimation.isPlaying()) return;
                if (grayRippleAnimation != null && grayRippleAnimation.isPlaying()) return;
                VoiceSettingsViewModel voiceSettingsViewModel = viewModel;
                if (voiceSettingsViewModel != null) voiceSettingsViewModel.speakPreview(false);
            });
        }

        View chineseAccentLayoutView = this.chineseAccentLayout;
        if (chineseAccentLayoutView != null) {
            chineseAccentLayoutView.setOnClickListener((View it) -> {
                Tracker.onClick(it);
                VoiceSettingsViewModel voiceSettingsViewModel = viewModel;
                // true targets the row showing the source accent values; the English accent row
                // passes false.
                if (voiceSettingsViewModel != null) voiceSettingsViewModel.showAccentPicker(true);
            });
        }

        View englishAccentLayoutView = this.englishAccentLayout;
        if (englishAccentLayoutView != null) {
            englishAccentLayoutView.setOnClickListener((View it) -> {
                Tracker.onClick(it);
                VoiceSettingsViewModel voiceSettingsViewModel = viewModel;
                if (voiceSettingsViewModel != null) voiceSettingsViewModel.showAccentPicker(false);
            });
        }

        View speedAdjustmentLayoutView = this.speedAdjustmentLayout;
        if (speedAdjustmentLayoutView != null) {
            speedAdjustmentLayoutView.setOnClickListener((View it) -> {
                Tracker.onClick(it);
                VoiceSettingsViewModel voiceSettingsViewModel = viewModel;
                if (voiceSettingsViewModel != null) voiceSettingsViewModel.showSpeedPicker();
            });
        }

        AppCompatCheckBox autoReadVoiceSwitch = this.autoReadVoiceTranslationSwitch;
        if (autoReadVoiceSwitch != null) {
            // This switch is tied to the model's speed setting: its checked state goes to
            // setSpeedEnabled, and the getSpeed observer sets it back.
            autoReadVoiceSwitch.setOnCheckedChangeListener((button, checked) -> {
                Tracker.onCheckedChanged(button, checked);
                VoiceSettingsViewModel voiceSettingsViewModel = viewModel;
                if (voiceSettingsViewModel != null) voiceSettingsViewModel.setSpeedEnabled(checked);
            });
        }

        AppCompatCheckBox autoReadTextSwitch = this.autoReadTextTranslationSwitch;
        if (autoReadTextSwitch != null) {
            // The text-translation switch writes to setAutoPlay and is driven by the getAutoPlay
            // observer.
            autoReadTextSwitch.setOnCheckedChangeListener((button, checked) -> {
                Tracker.onCheckedChanged(button, checked);
                VoiceSettingsViewModel voiceSettingsViewModel = viewModel;
                if (voiceSettingsViewModel != null) voiceSettingsViewModel.setAutoPlay(checked);
            });
        }
    }

    /**
     * Attaches one observer per LiveData, each wrapped in FunctionObserver and bound to
     * getViewLifecycleOwner(), so updates stop when the view is destroyed and a recreated view
     * attaches new observers. It must run after the view fields and viewModel are set, and each
     * lambda still null-checks its target view on every update.
     */
    private void observeViewModel() {
        VoiceSettingsViewModel voiceSettingsViewModel = this.viewModel;
        if (voiceSettingsViewModel != null) {
            LiveData liveData = voiceSettingsViewModel.getSourceSpeaking();
            if (liveData != null) {
                // A true value starts the gray ripple and false stops it; the ripple's isPlaying
                // state is what the tap guards in setClickListeners read.
                liveData.observe(getViewLifecycleOwner(), new FunctionObserver<Boolean>(speaking -> {
                    if (speaking) {
                        if (grayRippleAnimation != null) grayRippleAnimation.play();
                    } else {
                        if (grayRippleAnimation != null) grayRippleAnimation.stop();
                    }
                    return Unit.INSTANCE;
                }));
            }
        }

        voiceSettingsViewModel = this.viewModel;
        if (voiceSettingsViewModel != null) {
            LiveData liveData = voiceSettingsViewModel.getTargetSpeaking();
            if (liveData != null) {
                // Same play and stop handling as the gray ripple, driven by getTargetSpeaking for
                // the green ripple.
                liveData.observe(getViewLifecycleOwner(), new FunctionObserver<Boolean>(speaking -> {
                    if (speaking) {
                        if (greenRippleAnimation != null) greenRippleAnimation.play();
                    } else {
                        if (greenRippleAnimation != null) greenRippleAnimation.stop();
                    }
                    return Unit.INSTANCE;
                }));
            }
        }

        voiceSettingsViewModel = this.viewModel;
        if (voiceSettingsViewModel != null) {
            LiveData liveData = voiceSettingsViewModel.getSpeed();
            if (liveData != null) {
                liveData.observe(getViewLifecycleOwner(), new FunctionObserver<Boolean>(checked -> {
                    if (autoReadVoiceTranslationSwitch != null) {
                        // A null value unchecks the box. When the state actually changes,
                        // setChecked fires the listener from setClickListeners, which passes the
                        // same value back to setSpeedEnabled.
                        autoReadVoiceTranslationSwitch.setChecked(checked != null ? checked : false);
                    }
                    return Unit.INSTANCE;
                }));
            }
        }

        voiceSettingsViewModel = this.viewModel;
        if (voiceSettingsViewModel != null) {
            LiveData liveData = voiceSettingsViewModel.getAutoPlay();
            if (liveData != null) {
                liveData.observe(getViewLifecycleOwner(), new FunctionObserver<Boolean>(checked -> {
                    if (autoReadTextTranslationSwitch != null) {
                        // Same null-to-false rule; a real change fires the listener that calls
                        // setAutoPlay with the value just observed.
                        autoReadTextTranslationSwitch.setChecked(checked != null ? checked : false);
                    }
                    return Unit.INSTANCE;
                }));
            }
        }

        voiceSettingsViewModel = this.viewModel;
        if (voiceSettingsViewModel != null) {
            LiveData liveData = voiceSettingsViewModel.getSourceAccent();
            if (liveData != null) {
                liveData.observe(getViewLifecycleOwner(), new FunctionObserver<String>(text -> {
                    // A null accent is shown as an empty string; every text observer below does
                    // the same except the speed label.
                    if (chineseAccentText != null) chineseAccentText.setText(text != null ? text : "");
                    return Unit.INSTANCE;
                }));
            }
        }

        voiceSettingsViewModel = this.viewModel;
        if (voiceSettingsViewModel != null) {
            LiveData liveData = voiceSettingsViewModel.getTargetAccent();
            if (liveData != null) {
                liveData.observe(getViewLifecycleOwner(), new FunctionObserver<String>(text -> {
                    if (englishAccentText != null) englishAccentText.setText(text != null ? text : "");
                    return Unit.INSTANCE;
                }));
            }
        }

        voiceSettingsViewModel = this.viewModel;
        if (voiceSettingsViewModel != null) {
            // getSourceAccentName fills chineseAccent while getSourceAccent fills
            // chineseAccentText, so each accent row shows two separate values.
            LiveData liveData = voiceSettingsViewModel.getSourceAccentName();
            if (liveData != null) {
                liveData.observe(getViewLifecycleOwner(), new FunctionObserver<String>(text -> {
                    if (chineseAccent != null) chineseAccent.setText(text != null ? text : "");
                    return Unit.INSTANCE;
                }));
            }
        }

        voiceSettingsViewModel = this.viewModel;
        if (voiceSettingsViewModel != null) {
            LiveData liveData = voiceSettingsViewModel.getTargetAccentName();
            if (liveData != null) {
                liveData.observe(getViewLifecycleOwner(), new FunctionObserver<String>(text -> {
                    if (englishAccent != null) englishAccent.setText(text != null ? text : "");
                    return Unit.INSTANCE;
                }));
            }
        }

        voiceSettingsViewModel = this.viewModel;
        if (voiceSettingsViewModel != null) {
            // The source and target text observers fill the gray and green preview texts, matching
            // the gray and green ripples above.
            LiveData liveData = voiceSettingsViewModel.getSourceText();
            if (liveData != null) {
                liveData.observe(getViewLifecycleOwner(), new FunctionObserver<String>(text -> {
                    if (grayTextTranslate != null) grayTextTranslate.setText(text != null ? text : "");
                    return Unit.INSTANCE;
                }));
            }
        }

        voiceSettingsViewModel = this.viewModel;
        if (voiceSettingsViewModel != null) {
            LiveData liveData = voiceSettingsViewModel.getTargetText();
            if (liveData != null) {
                liveData.observe(getViewLifecycleOwner(), new FunctionObserver<String>(text -> {
                    if (greenTranslate != null) greenTranslate.setText(text != null ? text : "");
                    return Unit.INSTANCE;
                }));
            }
        }

        voiceSettingsViewModel = this.viewModel;
        if (voiceSettingsViewModel != null) {
            LiveData liveData = voiceSettingsViewModel.getVoice();
            if (liveData != null) {
                liveData.observe(getViewLifecycleOwner(), new FunctionObserver<String>(text -> {
                    if (voiceSelection != null) voiceSelection.setText(text != null ? text : "");
                    return Unit.INSTANCE;
                }));
            }
        }

        voiceSettingsViewModel = this.viewModel;
        if (voiceSettingsViewModel != null) {
            LiveData liveData = voiceSettingsViewModel.getSpeedLabel();
            if (liveData != null) {
                liveData.observe(getViewLifecycleOwner(), new FunctionObserver<String>(text -> {
                    if (speedAdjustment != null) {
                        // Unlike the other text observers, the label is passed as received, with
                        // no null-to-empty fallback.
                        speedAdjustment.setText(text);
                    }
                    return Unit.INSTANCE;
                }));
            }
        }
    }

    @Override
    public void onPause() {
        Tracker.onPause(this);
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Tracker receives the hint before the base class handles it, matching the order used in
        // onPause and onHiddenChanged.
        Tracker.setUserVisibleHint(this, isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        Tracker.onResume(this);
        super.onResume();
        // The null check keeps onResume from failing if the model was never created.
        VoiceSettingsViewModel voiceSettingsViewModel = this.viewModel;
        if (voiceSettingsViewModel != null) {
            try {
                // refresh can throw JSONException; it is printed and swallowed, so the fragment
                // stays resumed showing whatever values the LiveData already hold.
                voiceSettingsViewModel.refresh();
            } catch (org.json.JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // requireActivity throws if the fragment is not attached; the activity is what the model
        // is constructed from.
        FragmentActivity requireActivity = requireActivity();
        // A new model is built on every view creation, replacing any earlier one; it must exist
        // before bindViews, because observeViewModel does nothing while viewModel is null.
        this.viewModel = new VoiceSettingsViewModel(requireActivity);
        bindViews();
        // Listeners go last because they are set on the view fields that bindViews fills.
        setClickListeners();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Tracker.onHiddenChanged(this, hidden);
        super.onHiddenChanged(hidden);
    }
}
