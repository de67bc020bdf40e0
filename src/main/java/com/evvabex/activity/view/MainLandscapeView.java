/*
 * A two-sided landscape screen for translation: it shows the current translation pair in two large
 * text views and the previous pair in two smaller ones, and hosts a recognition indicator and a
 * mute button on each side. Tapping an indicator or a mute button swaps which of the two is
 * visible. It then pushes a new language state to the hosting MainActivity through
 * setLanguageState followed by onLanguageStateChanged, shows a tip through setText, and logs the
 * change to both analytics SDKs. The rotate button animates rightLayout between 360 and 180
 * degrees with Timer tasks; these share the rotating and rotation fields and post each step to the
 * UI thread. setLanguageStateView applies the same visibility rules from outside, so the on-screen
 * state can match a state chosen elsewhere.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;
import com.evvabex.activity.R;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.utils.ScreenUtils;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.model.TranslateData;
import com.evvabex.activity.view.speechrecognitionview.RecognitionProgressView;
import com.evvabex.activity.common.AppConstant;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.piwik.sdk.TrackHelper;
import org.piwik.sdk.Tracker;

@SuppressWarnings("FieldCanBeLocal")
public class MainLandscapeView extends FrameLayout implements View.OnClickListener {

    /**
     * The constructor's context, cast to MainActivity; it is used for screen width, colours,
     * drawables, language-state calls and analytics events.
     */
    private MainActivity activity;
    private View rootView;

    /**
     * The container that the rotate button spins; only its rotation is changed here.
     */
    private RelativeLayout rightLayout;
    /**
     * The input* views hold the current pair and the last* views hold the previous pair; in each
     * pair the left view gets whichever text KeyboardUtils2.isChinese picks out.
     */
    private CAdjustTextview inputTextLeft;
    private CAdjustTextview inputTextRight;
    private CAdjustTextview lastTextLeft;
    private CAdjustTextview lastTextRight;
    /**
     * For each side, a visible indicator means that side's language is being listened for; when it
     * is GONE, the matching mute button is shown in its place.
     */
    private RecognitionProgressView recognitionLeft;
    private RecognitionProgressView recognitionRight;
    private ImageButton muteLeftButton;
    private ImageButton muteRightButton;
    private ImageButton rotateButton;
    private ImageButton interpreterModeButton;
    /**
     * The only click that is forwarded out of this view rather than handled here.
     */
    public interface InterpreterModeListener {
        void onInterpreterModeClick();
    }

    /**
     * Stays null until setTrackHelper is called; each TrackHelper event in onClick passes this
     * field.
     */
    private Tracker trackHelper;

    /**
     * rotating true means the target angle is 180, false means 360; rotation holds the current
     * angle in degrees and starts upright at 360.
     */
    private boolean rotating;
    private float rotation = 360;
    private Timer increaseTimer;
    private Timer decreaseTimer;

    private InterpreterModeListener eventListener = null;

    /**
     * The cast throws ClassCastException unless the view is inflated with a MainActivity context;
     * the layout is inflated without a parent and then added, so the inflated root's layout_
     * attributes are not applied.
     */
    public MainLandscapeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (MainActivity) context;
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.landscape_view, null);
        this.addView(rootView);

        initViews();
        bindClickListeners();
    }

    /**
     * Looks up the indicator, gives it the colour array and starts its animation straight away, so
     * both sides animate as soon as the view is built.
     */
    private RecognitionProgressView initProgressView(int id, int[] colors) {
        RecognitionProgressView progress = (RecognitionProgressView) findViewById(id);
        progress.setColors(colors);
        progress.play();
        return progress;
    }

    private void initViews() {
        rightLayout = (RelativeLayout) findViewById(R.id.landscape_rightlayout);
        rotateButton = (ImageButton) findViewById(R.id.landscape_view_rotateButton);
        interpreterModeButton = (ImageButton) findViewById(R.id.landscape_interpretermode_button);
        inputTextLeft = (CAdjustTextview) findViewById(R.id.landscape_view_inputtext_left);
        inputTextRight = (CAdjustTextview) findViewById(R.id.landscape_view_inputtext_right);
        lastTextLeft = (CAdjustTextview) findViewById(R.id.landscape_text_last_left);
        lastTextRight = (CAdjustTextview) findViewById(R.id.landscape_text_last_right);

        // The current texts get the full screen width and the previous texts two thirds of it; the
        // multiply runs first in integer maths, so a 1080-pixel width gives 720.
        int width = ScreenUtils.getScreenWidth(activity);
        inputTextLeft.setTextWidth(width);
        inputTextRight.setTextWidth(width);
        lastTextLeft.setTextWidth(width * 2 / 3);
        lastTextRight.setTextWidth(width * 2 / 3);

        int colors[] = {androidx.core.content.ContextCompat.getColor(activity, R.color.color1), androidx.core.content.ContextCompat.getColor(activity, R.color.color2),
                androidx.core.content.ContextCompat.getColor(activity, R.color.color3), androidx.core.content.ContextCompat.getColor(activity, R.color.color4)};

        recognitionLeft = initProgressView(R.id.landscape_recognitionprogress_left, colors);
        // The right indicator is given null instead of the colour array used on the left.
        recognitionRight = initProgressView(R.id.landscape_recognitionprogress_right, null);

        muteLeftButton = (ImageButton) findViewById(R.id.landscape_mute_button_left);
        muteRightButton = (ImageButton) findViewById(R.id.landscape_mute_button_right);

    }

    /**
     * All six clickable children share this view as their listener and are told apart by id in
     * onClick.
     */
    private void bindClickListeners() {
        rotateButton.setOnClickListener(this);
        interpreterModeButton.setOnClickListener(this);
        recognitionLeft.setOnClickListener(this);
        recognitionRight.setOnClickListener(this);
        muteRightButton.setOnClickListener(this);
        muteLeftButton.setOnClickListener(this);
    }

    public void stopAnimation() {
        recognitionLeft.stopAnimation();
        recognitionRight.stopAnimation();
    }

    /**
     * The current pair goes through setText; the previous pair follows the same left/right rule,
     * based on whether its input text is Chinese.
     */
    public void showTranslatePair(TranslateData currentData, TranslateData lastData) {
        setText(currentData);
        if (KeyboardUtils2.isChinese(lastData.getInputText())) {
            lastTextLeft.showText(lastData.getInputText(), true);
            lastTextRight.showText(lastData.getTranslateText(), false);
        } else {
            lastTextLeft.showText(lastData.getTranslateText(), true);
            lastTextRight.showText(lastData.getInputText(), false);
        }
    }

    /**
     * Only the left indicator's playing state is checked; when force is set or the left one has
     * stopped, both are stopped and restarted together so they stay in step.
     */
    public void restartRecognition(boolean force) {
        if (force || !recognitionLeft.isPlaying()) {
            recognitionLeft.stop();
            recognitionRight.stop();
            recognitionLeft.play();
            recognitionRight.play();
        }
    }

    /**
     * True only when both sides are muted; one visible indicator is enough to return false.
     */
    public boolean isRecognitionStopped() {
        return recognitionLeft.getVisibility() == View.GONE &&
               recognitionRight.getVisibility() == View.GONE;
    }

    @Override
    public void onClick(View v) {
        HashMap<String, String> propMap;
        switch (v.getId()) {
        // Each tap flips rotating and starts a new timer that moves the angle 3 degrees every 5 ms
        // toward the target. Going from 360 to 180 takes 60 steps, about 300 ms nominally.
        case R.id.landscape_view_rotateButton: {
            if (rotating) {
                rotating = false;
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // A tick stops when it reaches 360 or sees the flag flipped again by a
                        // later tap. In both cases it sets rotation to 360 and cancels its own
                        // timer.
                        if (rotating || rotation >= 360) {
                            rotation = 360;
                            increaseTimer.cancel();
                            return;
                        }
                        rotation += 3;
                        // TimerTask runs on the timer's background thread, so the setRotation call
                        // is posted to run on the UI thread.
                        MainLandscapeView.this.post(new Runnable() {
                            @Override
                            public void run() {
                                rightLayout.setRotation(rotation);
                            }
                        });
                    }
                };
                // A new Timer is made on every tap and replaces the field; the running task
                // cancels whichever timer the field refers to when it stops.
                increaseTimer = new Timer();
                increaseTimer.schedule(timerTask, 0, 5);
            } else {
                rotating = true;
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // This mirrors the increase task: it stops when it reaches 180 or sees the
                        // flag cleared, then sets rotation to 180.
                        if (!rotating || rotation <= 180) {
                            rotation = 180;
                            decreaseTimer.cancel();
                            return;
                        }
                        rotation -= 3;
                        MainLandscapeView.this.post(new Runnable() {
                            @Override
                            public void run() {
                                rightLayout.setRotation(rotation);
                            }
                        });
                    }
                };
                decreaseTimer = new Timer();
                decreaseTimer.schedule(timerTask, 0, 5);
            }

            //上传统计日志
            MobclickAgent.onEvent(activity, "RotateRightView");
            // Each tap is counted once in both analytics SDKs, whichever direction it rotates.
            TrackHelper.track().event("Button-Android", "RotateRightView")
                    .name("RotateRightView")
                    .value(1f).with(trackHelper);
        }
        break;

        // Tapping the left indicator mutes the left side. If the right side is still listening,
        // English becomes the only language and the change is logged. If both sides are now muted,
        // onLanguageStateChanged(false) is called without setting a language, and nothing is
        // logged.
        case R.id.landscape_recognitionprogress_left: {
            recognitionLeft.setVisibility(GONE);
            muteLeftButton.setVisibility(VISIBLE);
            if (recognitionRight.getVisibility() == VISIBLE) {
                activity.setLanguageState(AppConstant.LANG_EN, true);
                activity.onLanguageStateChanged(true);
                setText(activity.createTipData("change_to_en_mode", "接下来小译会认为您说的是英文哦", "Please speak English"));

                propMap = new HashMap<>();
                propMap.put("languageState", AppConstant.LANG_EN);
                propMap.put("type", "横屏");
                MobclickAgent.onEvent(activity, "ChangeLanguageState", propMap);
                TrackHelper.track().event("Button-Android", "ChangeLanguageState")
                        .name(AppConstant.LANG_EN)
                        .value(1f).with(trackHelper);
            } else {
                activity.onLanguageStateChanged(false);
            }
        }
        break;
        // This mirrors the left indicator: muting the right side leaves Chinese as the only
        // language if the left side is still listening.
        case R.id.landscape_recognitionprogress_right:{
            recognitionRight.setVisibility(GONE);
            muteRightButton.setVisibility(VISIBLE);
            if (recognitionLeft.getVisibility() == VISIBLE) {
                activity.setLanguageState(AppConstant.LANG_ZH, true);
                activity.onLanguageStateChanged(true);
                setText(activity.createTipData("change_to_zh_mode", "接下来小译会认为您说的是中文哦", "Please speak Chinese"));

                propMap = new HashMap<>();
                propMap.put("languageState", AppConstant.LANG_ZH);
                propMap.put("type", "横屏");
                MobclickAgent.onEvent(activity, "ChangeLanguageState", propMap);
                TrackHelper.track().event("Button-Android", "ChangeLanguageState")
                        .name(AppConstant.LANG_ZH)
                        .value(1f).with(trackHelper);
            } else {
                activity.onLanguageStateChanged(false);
            }
        }
        break;
        // Unmuting the left side gives automatic detection when the right side is also listening,
        // and Chinese alone otherwise; in both cases the resulting state is logged.
        case R.id.landscape_mute_button_left:{
            muteLeftButton.setVisibility(GONE);
            recognitionLeft.setVisibility(VISIBLE);
            String lang;
            if (recognitionRight.getVisibility() == VISIBLE) {
                activity.setLanguageState(AppConstant.LANG_AUTO, true);
                activity.onLanguageStateChanged(true);
                setText(activity.createTipData("change_to_auto_language_mode", "小译将会智能识别您说的语种", "Listen to both languages now"));
                lang = AppConstant.LANG_AUTO;
            } else {
                lang = AppConstant.LANG_ZH;
                activity.setLanguageState(AppConstant.LANG_ZH, true);
                activity.onLanguageStateChanged(true);
                setText(activity.createTipData("change_to_zh_mode", "接下来小译会认为您说的是中文哦", "Please speak Chinese"));
            }
            propMap = new HashMap<>();
            propMap.put("languageState", lang);
            propMap.put("type", "横屏");
            MobclickAgent.onEvent(activity, "ChangeLanguageState", propMap);
            TrackHelper.track().event("Button-Android", "ChangeLanguageState")
                    .name(lang)
                    .value(1f).with(trackHelper);
        }
        break;
        // This mirrors the left mute button: with the left side also listening the state becomes
        // automatic, otherwise English alone.
        case R.id.landscape_mute_button_right:{
            muteRightButton.setVisibility(GONE);
            recognitionRight.setVisibility(VISIBLE);
            String lang;
            if (recognitionLeft.getVisibility() == VISIBLE) {
                activity.setLanguageState(AppConstant.LANG_AUTO, true);
                activity.onLanguageStateChanged(true);
                setText(activity.createTipData("change_to_auto_language_mode", "小译将会智能识别您说的语种", "Listen to both languages now"));
                lang = AppConstant.LANG_AUTO;
            } else {
                lang = AppConstant.LANG_EN;
                activity.setLanguageState(AppConstant.LANG_EN, true);
                activity.onLanguageStateChanged(true);
                setText(activity.createTipData("change_to_en_mode", "接下来小译会认为您说的是英文哦", "Please speak English"));
            }
            propMap = new HashMap<>();
            propMap.put("languageState", lang);
            propMap.put("type", "横屏");
            MobclickAgent.onEvent(activity, "ChangeLanguageState", propMap);
            TrackHelper.track().event("Button-Android", "ChangeLanguageState")
                    .name(lang)
                    .value(1f).with(trackHelper);
        }
        break;
        case R.id.landscape_interpretermode_button: {
            if (eventListener != null) eventListener.onInterpreterModeClick();
        }
        break;
        }
    }

    public void setEventListener(InterpreterModeListener listener) {
        eventListener = listener;
    }

    /**
     * Mode 0 shows the simultaneous icon; every other value shows the alternate icon.
     */
    public void setInterpreterModeButton(int mode) {
        if(mode == 0) {
            interpreterModeButton.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.simultaneous_landscape));
        }
        else {
            interpreterModeButton.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.alternate_landscape));
        }
    }

    /**
     * Sets only visibility and never calls back into the activity. The AUTO value shows both
     * indicators, ZH shows only the left one, EN shows only the right one, and any other value
     * mutes both.
     */
    public void setLanguageStateView(String dialLanguage){
        if(TextUtils.equals(dialLanguage,AppConstant.LANG_AUTO)){
            muteRightButton.setVisibility(GONE);
            muteLeftButton.setVisibility(GONE);
            recognitionLeft.setVisibility(VISIBLE);
            recognitionRight.setVisibility(VISIBLE);
        }else if(TextUtils.equals(dialLanguage,AppConstant.LANG_ZH)){
            recognitionLeft.setVisibility(VISIBLE);
            recognitionRight.setVisibility(GONE);
            muteRightButton.setVisibility(VISIBLE);
            muteLeftButton.setVisibility(GONE);
        }else if(TextUtils.equals(dialLanguage,AppConstant.LANG_EN)){
            recognitionLeft.setVisibility(GONE);
            recognitionRight.setVisibility(VISIBLE);
            muteRightButton.setVisibility(GONE);
            muteLeftButton.setVisibility(VISIBLE);
        }else {
            muteRightButton.setVisibility(VISIBLE);
            muteLeftButton.setVisibility(VISIBLE);
            recognitionLeft.setVisibility(GONE);
            recognitionRight.setVisibility(GONE);
        }
    }

    /**
     * Both indicators get the same level value.
     */
    public void setRmsChanged(int value) {
        recognitionLeft.onRmsChanged(value);
        recognitionRight.onRmsChanged(value);
    }

    /**
     * The left view gets the input when KeyboardUtils2.isChinese accepts it and the translation
     * otherwise, and the right view gets the other text. For example, Chinese input "你好" with
     * translation "Hello" goes left and right in that order.
     */
    public void setText(TranslateData data) {
        if (KeyboardUtils2.isChinese(data.getInputText())){
            inputTextLeft.showText(data.getInputText(), true);
            inputTextRight.showText(data.getTranslateText(), false);
        } else {
            inputTextLeft.showText(data.getTranslateText(), true);
            inputTextRight.showText(data.getInputText(), false);
        }
    }

    /**
     * Index 0 is treated as the current pair and index 1 as the previous one, so the list needs at
     * least two entries or List.get throws IndexOutOfBoundsException.
     */
    public void setText(List<TranslateData> dataList) {
        showTranslatePair(dataList.get(0), dataList.get(1));
    }

    public void setTrackHelper(Tracker trackHelper) {
        this.trackHelper = trackHelper;
    }
}
