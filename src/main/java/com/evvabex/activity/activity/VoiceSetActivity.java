/*
 * Shows the voice playback settings screen and keeps it in sync with a VoiceSettingsViewModel.
 * onCreate sets the layout and creates the view model, then initView looks up the widgets and
 * subscribes each one to a LiveData, and setListener routes clicks and checkbox changes back to
 * view-model methods. That order matters because both steps read the view fields and the viewModel
 * field. Data flows from the view model through LiveData into the widgets, and user input flows
 * back through the listeners. onResume asks the view model to refresh each time the screen
 * returns, and the toolbar's right button reloads it.
 */
package com.evvabex.activity.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.view.CommonToolbar;
import com.evvabex.activity.view.ReadAloudButton;

import app.translate.VoiceSettingsViewModel;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;

/**
 * 语音播报
 */

public final class VoiceSetActivity extends BaseActivity {

    /**
     * Created in onCreate, so it is null until then; every use reads it into a local and
     * null-checks it before calling.
     */
    private VoiceSettingsViewModel viewModel;

    private CommonToolbar titleBar;
    private TextView grayTextTranslate, greenTranslate, speedAdjustment;
    private FrameLayout speedAdjustmentLayout, chineseAccentLayout, englishAccentLayout, voiceSelectionLayout;
    private ConstraintLayout voiceGrayLayout, voiceGreenLayout;
    private TextView chineseAccent, englishAccent, voiceSelection, chineseAccentText, englishAccentText;
    private AppCompatCheckBox autoReadVoiceTranslationSwitch, autoReadTextTranslationSwitch;
    /**
     * These two buttons animate while the source (gray) or target (green) preview is spoken; their
     * play and stop calls come from LiveData observers, and click handlers read isPlaying to block
     * overlapping previews.
     */
    private ReadAloudButton grayReadAloudButton, greenReadAloudButton;

    // Views resolved on first access
    private final Lazy actionButton;
    private final Lazy clearButton;
    private final Lazy inputEdit;
    private final Lazy inputLayout;
    private final Lazy container;
    private final Lazy refreshLayout;
    private final Lazy fileHistoryLayout;
    private final Lazy fileList;

    /**
     * Each holder defers its findViewById call until its value is first read. That first read must
     * come after setContentView, because before a layout is set the lookup returns null and Lazy
     * would keep that null.
     */
    public VoiceSetActivity() {
        actionButton = LazyKt.lazy(() -> findActionButton());
        clearButton = LazyKt.lazy(() -> findClearButton());
        inputEdit = LazyKt.lazy(() -> findInputEdit());
        inputLayout = LazyKt.lazy(() -> findInputLayout());
        container = LazyKt.lazy(() -> findContainer());
        refreshLayout = LazyKt.lazy(() -> findRefreshLayout());
        fileHistoryLayout = LazyKt.lazy(() -> findFileHistoryLayout());
        fileList = LazyKt.lazy(() -> findFileList());
    }

    private TextView findActionButton() {
        return (TextView) findViewById(R.id.input_action_button);
    }

    /**
     * Called from the toolbar's left button to close the screen.
     */
    private void finishActivity() {
        finish();
    }

    /**
     * Must run after setContentView and after viewModel is assigned: before the layout is set
     * every lookup returns null, and with a null viewModel each block below is skipped, leaving no
     * observers attached.
     */
    private void initView() {
        titleBar = findViewById(R.id.title_bar);
        grayTextTranslate = findViewById(R.id.gray_text_translate);
        greenTranslate = findViewById(R.id.green_translate);
        speedAdjustment = findViewById(R.id.speed_adjustment);
        speedAdjustmentLayout = findViewById(R.id.speed_adjustment_layout);
        chineseAccent = findViewById(R.id.chinese_accent);
        chineseAccentLayout = findViewById(R.id.chinese_accent_layout);
        englishAccent = findViewById(R.id.english_accent);
        englishAccentLayout = findViewById(R.id.english_accent_layout);
        voiceSelection = findViewById(R.id.voice_selection);
        voiceSelectionLayout = findViewById(R.id.voice_selection_layout);
        chineseAccentText = findViewById(R.id.chinese_accent_text);
        englishAccentText = findViewById(R.id.english_accent_text);
        voiceGrayLayout = findViewById(R.id.voice_gary_layout);
        voiceGreenLayout = findViewById(R.id.voice_green_layout);
        autoReadVoiceTranslationSwitch = findViewById(R.id.auto_read_voice_translation_switch);
        autoReadTextTranslationSwitch = findViewById(R.id.auto_read_text_translation_switch);
        grayReadAloudButton = findViewById(R.id.gray_sound_ripple_animation);
        greenReadAloudButton = findViewById(R.id.green_sound_ripple_animation);
        VoiceSettingsViewModel vm = viewModel;
        if (vm != null) {
            LiveData liveData = vm.getSourceSpeaking();
            // Observing with this activity as LifecycleOwner means values are delivered only while
            // the screen is started, and the observer is removed on destroy. The value is unboxed
            // straight from Boolean, so this LiveData must not emit null: true starts the gray
            // animation, false stops it.
            if (liveData != null) liveData.observe(this, new FunctionObserver(value -> { if ((Boolean) value) { ReadAloudButton btn = grayReadAloudButton; if (btn != null) btn.play(); } else { ReadAloudButton btn = grayReadAloudButton; if (btn != null) btn.stop(); } return Unit.INSTANCE; }));
        }
        VoiceSettingsViewModel vm2 = viewModel;
        if (vm2 != null) {
            LiveData liveData = vm2.getTargetSpeaking();
            // Same play/stop handling as above, but driven by the target stream and applied to the
            // green button.
            if (liveData != null) liveData.observe(this, new FunctionObserver(value -> { if ((Boolean) value) { ReadAloudButton btn = greenReadAloudButton; if (btn != null) btn.play(); } else { ReadAloudButton btn = greenReadAloudButton; if (btn != null) btn.stop(); } return Unit.INSTANCE; }));
        }
        VoiceSettingsViewModel vm3 = viewModel;
        if (vm3 != null) {
            LiveData liveData = vm3.getSpeed();
            // A null value leaves the box unchecked instead of throwing during unboxing.
            if (liveData != null) liveData.observe(this, new FunctionObserver(value -> { AppCompatCheckBox cb = autoReadVoiceTranslationSwitch; if (cb != null) { Boolean checked = (Boolean) value; cb.setChecked(checked != null ? checked : false); } return Unit.INSTANCE; }));
        }
        VoiceSettingsViewModel vm4 = viewModel;
        if (vm4 != null) {
            LiveData liveData = vm4.getAutoPlay();
            if (liveData != null) liveData.observe(this, new FunctionObserver(value -> { AppCompatCheckBox cb = autoReadTextTranslationSwitch; if (cb != null) { Boolean checked = (Boolean) value; cb.setChecked(checked != null ? checked : false); } return Unit.INSTANCE; }));
        }
        VoiceSettingsViewModel vm5 = viewModel;
        if (vm5 != null) {
            LiveData liveData = vm5.getSourceAccent();
            // Text observers replace a null value with an empty string, so a cleared value blanks
            // the view instead of leaving stale text.
            if (liveData != null) liveData.observe(this, new FunctionObserver(value -> { TextView tv = chineseAccentText; if (tv != null) { String text = (String) value; if (text == null) text = ""; tv.setText(text); } return Unit.INSTANCE; }));
        }
        VoiceSettingsViewModel vm6 = viewModel;
        if (vm6 != null) {
            LiveData liveData = vm6.getTargetAccent();
            if (liveData != null) liveData.observe(this, new FunctionObserver(value -> { TextView tv = englishAccentText; if (tv != null) { String text = (String) value; if (text == null) text = ""; tv.setText(text); } return Unit.INSTANCE; }));
        }
        VoiceSettingsViewModel vm7 = viewModel;
        if (vm7 != null) {
            LiveData liveData = vm7.getSourceAccentName();
            if (liveData != null) liveData.observe(this, new FunctionObserver(value -> { TextView tv = chineseAccent; if (tv != null) { String text = (String) value; if (text == null) text = ""; tv.setText(text); } return Unit.INSTANCE; }));
        }
        VoiceSettingsViewModel vm8 = viewModel;
        if (vm8 != null) {
            LiveData liveData = vm8.getTargetAccentName();
            if (liveData != null) liveData.observe(this, new FunctionObserver(value -> { TextView tv = englishAccent; if (tv != null) { String text = (String) value; if (text == null) text = ""; tv.setText(text); } return Unit.INSTANCE; }));
        }
        VoiceSettingsViewModel vm9 = viewModel;
        if (vm9 != null) {
            LiveData liveData = vm9.getSourceText();
            if (liveData != null) liveData.observe(this, new FunctionObserver(value -> { TextView tv = grayTextTranslate; if (tv != null) { String text = (String) value; if (text == null) text = ""; tv.setText(text); } return Unit.INSTANCE; }));
        }
        VoiceSettingsViewModel vm10 = viewModel;
        if (vm10 != null) {
            LiveData liveData = vm10.getTargetText();
            if (liveData != null) liveData.observe(this, new FunctionObserver(value -> { TextView tv = greenTranslate; if (tv != null) { String text = (String) value; if (text == null) text = ""; tv.setText(text); } return Unit.INSTANCE; }));
        }
        VoiceSettingsViewModel vm11 = viewModel;
        if (vm11 != null) {
            LiveData liveData = vm11.getVoice();
            if (liveData != null) liveData.observe(this, new FunctionObserver(value -> { TextView tv = voiceSelection; if (tv != null) { String text = (String) value; if (text == null) text = ""; tv.setText(text); } return Unit.INSTANCE; }));
        }
        VoiceSettingsViewModel vm12 = viewModel;
        if (vm12 != null) {
            LiveData liveData = vm12.getSpeedLabel();
            // Unlike the text observers above, the label is passed to setText without the
            // null-to-empty substitution.
            if (liveData != null) liveData.observe(this, new FunctionObserver(value -> { TextView tv = speedAdjustment; if (tv != null) tv.setText((String) value); return Unit.INSTANCE; }));
        }
    }

    /**
     * Like the other find methods, this casts the result of findViewById, so the id must name a
     * view of the cast type in the current layout.
     */
    private ImageView findClearButton() {
        return (ImageView) findViewById(R.id.input_clean);
    }

    private EditText findInputEdit() {
        return (EditText) findViewById(R.id.input_edit);
    }

    private RelativeLayout findInputLayout() {
        return (RelativeLayout) findViewById(R.id.input_layout);
    }

    private LinearLayout findContainer() {
        return (LinearLayout) findViewById(R.id.ly_container);
    }

    private SwipeRefreshLayout findRefreshLayout() {
        return (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
    }

    private LinearLayout findFileHistoryLayout() {
        return (LinearLayout) findViewById(R.id.search_file_history_layout);
    }

    private RecyclerView findFileList() {
        return (RecyclerView) findViewById(R.id.search_file_list);
    }

    /**
     * Every handler reads viewModel at the moment of the event, not when the listener is attached.
     */
    private void setListener() {
        View voiceSelLayout = voiceSelectionLayout;
        if (voiceSelLayout != null) voiceSelLayout.setOnClickListener(v -> { Tracker.onClick(v); VoiceSettingsViewModel vm = viewModel; if (vm != null) vm.showVoicePicker(); });
        View grayLayout = voiceGrayLayout;
        // A preview starts only when neither button is playing. For example, while green is
        // playing a tap here does nothing; once both have stopped, speakPreview(true) speaks the
        // source (gray) sample.
        if (grayLayout != null) grayLayout.setOnClickListener(v -> { Tracker.onClick(v); ReadAloudButton btn = greenReadAloudButton; if (btn == null || !btn.isPlaying()) { btn = grayReadAloudButton; if (!(btn != null && btn.isPlaying())) { VoiceSettingsViewModel vm = viewModel; if (vm != null) vm.speakPreview(true); } } });
        View greenLayout = voiceGreenLayout;
        // The same guard as the gray panel, but speakPreview(false) selects the target (green)
        // sample.
        if (greenLayout != null) greenLayout.setOnClickListener(v -> { Tracker.onClick(v); ReadAloudButton btn = greenReadAloudButton; if (btn == null || !btn.isPlaying()) { btn = grayReadAloudButton; if (!(btn != null && btn.isPlaying())) { VoiceSettingsViewModel vm = viewModel; if (vm != null) vm.speakPreview(false); } } });
        View chineseLayout = chineseAccentLayout;
        // The boolean picks which accent list opens: true for this source row, false for the
        // target row below.
        if (chineseLayout != null) chineseLayout.setOnClickListener(v -> { Tracker.onClick(v); VoiceSettingsViewModel vm = viewModel; if (vm != null) vm.showAccentPicker(true); });
        View englishLayout = englishAccentLayout;
        if (englishLayout != null) englishLayout.setOnClickListener(v -> { Tracker.onClick(v); VoiceSettingsViewModel vm = viewModel; if (vm != null) vm.showAccentPicker(false); });
        View speedLayout = speedAdjustmentLayout;
        if (speedLayout != null) speedLayout.setOnClickListener(v -> { Tracker.onClick(v); VoiceSettingsViewModel vm = viewModel; if (vm != null) vm.showSpeedPicker(); });
        CommonToolbar toolbar = titleBar;
        if (toolbar != null) toolbar.setOnEventListener(new CommonToolbar.ToolbarListener() {
            @Override
            public void onLeftClick(View view) {
                finishActivity();
            }

            @Override
            public void onRightClick(View view) {
                // reload can throw JSONException; it is caught and printed, so a parse failure
                // leaves the screen open instead of crashing.
                VoiceSettingsViewModel vm = viewModel;
                if (vm != null) {
                    try {
                        vm.reload();
                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        AppCompatCheckBox voiceSwitch = autoReadVoiceTranslationSwitch;
        // CompoundButton fires this listener on programmatic setChecked calls that change the
        // state too, so when an observer in initView updates the box, that value is also passed
        // back to the view model here.
        if (voiceSwitch != null) voiceSwitch.setOnCheckedChangeListener((btn, checked) -> { Tracker.onCheckedChanged(btn, checked); VoiceSettingsViewModel vm = viewModel; if (vm != null) vm.setSpeedEnabled(checked); });
        AppCompatCheckBox textSwitch = autoReadTextTranslationSwitch;
        if (textSwitch != null) textSwitch.setOnCheckedChangeListener((btn, checked) -> { Tracker.onCheckedChanged(btn, checked); VoiceSettingsViewModel vm = viewModel; if (vm != null) vm.setAutoPlay(checked); });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_voice_set);
        StatusBarUtil.setDefaultNavigationBar(this);
        viewModel = new VoiceSettingsViewModel(this);

        initView();
        setListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        VoiceSettingsViewModel vm = viewModel;
        if (vm != null) {
            try {
                vm.refresh();
            } catch (org.json.JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
