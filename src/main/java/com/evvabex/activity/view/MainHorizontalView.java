/*
 * Landscape interpreter screen with two columns: one for the newest translation and one for the
 * previous one, each split into a left and a right text view. Each side also has a listening
 * animation and a mute button, plus a button that turns the right panel and an interpreter-mode
 * button. Text pairs are laid out so the left view holds the input when it is Chinese and the
 * translation otherwise. Side taps switch the hosting MainActivity between auto, Chinese-only and
 * English-only recognition, show a hint and log MobclickAgent and Piwik events. Long presses and
 * mode taps go to an InterpreterEventListener.
 */
package com.evvabex.activity.view;

import android.content.Context;
import androidx.core.content.ContextCompat;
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
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.ScreenUtils;
import com.evvabex.activity.model.TranslateData;
import com.evvabex.activity.view.speechrecognitionview.RecognitionProgressView;
import com.evvabex.activity.common.AppConstant;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.piwik.sdk.TrackHelper;
import org.piwik.sdk.Tracker;

public class MainHorizontalView extends FrameLayout implements View.OnClickListener,
    View.OnLongClickListener {
  private View contentView;
  private CAdjustTextview inputTextLeft;
  private CAdjustTextview inputTextRight;
  private CAdjustTextview lastTextLeft;
  private CAdjustTextview lastTextRight;
  private RelativeLayout rightLayout;
  private RecognitionProgressView recognitionProgressLeft;
  private RecognitionProgressView recognitionProgressRight;
  private ImageButton muteButtonRight;
  private ImageButton muteButtonLeft;
  private ImageButton rotateButton;
  private ImageButton interpreterModeButton;
  /**
   * True while the right panel is turned, or turning, toward 180 degrees. Each rotate tap flips
   * it.
   */
  private boolean rotated;
  /**
   * Current panel angle. Timer threads write it, and it is read when the posted rotation runs on
   * the UI thread.
   */
  private float rotationAngle = 360f;
  private Timer rotateForwardTimer;
  private Timer rotateBackTimer;
  private MainActivity activity;
  /**
   * Stays null until setEventListener. onClick checks it, but onLongClick calls it directly, so it
   * must be set before any long press.
   */
  private InterpreterEventListener eventListener = null;
  private Tracker trackHelper;

  public MainHorizontalView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The cast means this view can only be inflated with a MainActivity as its context; any other
    // context throws ClassCastException here.
    activity = (MainActivity) context;
    // Because the layout is inflated without a parent, its root's layout_ attributes are dropped
    // and addView gives it FrameLayout default params.
    contentView = LayoutInflater.from(getContext()).inflate(R.layout.horizontal_view, null);
    addView(contentView);
    // findViews must run first, because setListeners attaches to the fields it fills.
    findViews();
    setListeners();
  }

  /**
   * Looks up a progress view, applies the colors and starts its animation at once, so both sides
   * begin in the listening state.
   */
  private RecognitionProgressView initProgressView(int viewId, int[] colors) {
    RecognitionProgressView v = (RecognitionProgressView) findViewById(viewId);
    v.setColors(colors);
    v.play();
    return v;
  }

  private void findViews() {
    rightLayout = (RelativeLayout) findViewById(R.id.landscape_rightlayout);
    rotateButton = (ImageButton) findViewById(R.id.landscape_view_rotateButton);
    interpreterModeButton = (ImageButton) findViewById(R.id.landscape_interpretermode_button);
    inputTextLeft = (CAdjustTextview) findViewById(R.id.landscape_view_inputtext_left);
    inputTextRight = (CAdjustTextview) findViewById(R.id.landscape_view_inputtext_right);
    lastTextLeft = (CAdjustTextview) findViewById(R.id.landscape_text_last_left);
    lastTextRight = (CAdjustTextview) findViewById(R.id.landscape_text_last_right);
    // The current-text views span the full screen width, while the previous-text views get two
    // thirds of it, e.g. 1080 px gives 720 px. Thresholds are computed here so they exist before
    // any setText call.
    int screenWidth = ScreenUtils.getScreenWidth(activity);
    inputTextLeft.computeLengthThresholds(screenWidth);
    inputTextRight.computeLengthThresholds(screenWidth);
    lastTextLeft.computeLengthThresholds(2 * screenWidth / 3);
    lastTextRight.computeLengthThresholds(2 * screenWidth / 3);
    recognitionProgressLeft =
        initProgressView(R.id.landscape_recognitionprogress_left, new int[] {
            ContextCompat.getColor(activity, R.color.color1), ContextCompat.getColor(activity, R.color.color2),
            ContextCompat.getColor(activity, R.color.color3), ContextCompat.getColor(activity, R.color.color4) });
    recognitionProgressRight = initProgressView(R.id.landscape_recognitionprogress_right, null);
    muteButtonLeft = (ImageButton) findViewById(R.id.landscape_mute_button_left);
    muteButtonRight = (ImageButton) findViewById(R.id.landscape_mute_button_right);
  }

  private void setListeners() {
    rotateButton.setOnClickListener(this);
    interpreterModeButton.setOnClickListener(this);
    recognitionProgressLeft.setOnClickListener(this);
    recognitionProgressRight.setOnClickListener(this);
    muteButtonRight.setOnClickListener(this);
    muteButtonLeft.setOnClickListener(this);
    inputTextLeft.setOnLongClickListener(this);
    inputTextRight.setOnLongClickListener(this);
    lastTextLeft.setOnLongClickListener(this);
    lastTextRight.setOnLongClickListener(this);
  }

  public void stopProgress() {
    recognitionProgressLeft.stop();
    recognitionProgressRight.stop();
  }

  /**
   * Shows the newest translation in the input views and the previous one in the last-text views,
   * with the same Chinese-left rule. A null previous entry clears both last-text views.
   */
  public void setTextPair(TranslateData translatedText, TranslateData lastTranslatedText) {
    setText(translatedText);
    if (lastTranslatedText == null) {
      lastTextLeft.setText("");
      lastTextRight.setText("");
    } else if (KeyboardUtils2.isChinese(lastTranslatedText.getInputText())) {
      lastTextLeft.setAdjustedText(lastTranslatedText.getInputText(), true);
      lastTextRight.setAdjustedText(lastTranslatedText.getTranslateText(), false);
    } else {
      lastTextLeft.setAdjustedText(lastTranslatedText.getTranslateText(), true);
      lastTextRight.setAdjustedText(lastTranslatedText.getInputText(), false);
    }
  }

  /**
   * Restarts both animations from a reset state only when the call comes from a click. The left
   * animation's playing state stands for both, so an already running left side skips the restart.
   */
  public void setRecognizing(boolean initializingFromClick) {
    if (initializingFromClick && !recognitionProgressLeft.isPlaying()) {
      recognitionProgressLeft.reset();
      recognitionProgressRight.reset();
      recognitionProgressLeft.play();
      recognitionProgressRight.play();
    }
  }

  /**
   * True only when both sides are muted, meaning neither listening animation is shown.
   */
  public boolean isProgressHidden() {
    return recognitionProgressLeft.getVisibility() == View.GONE
        && recognitionProgressRight.getVisibility() == View.GONE;
  }

  @Override public void onClick(View v) {
    String languageState;
    switch (v.getId()) {
      case R.id.landscape_interpretermode_button:
        if (this.eventListener != null) {
          eventListener.onInterpreterModeClick();
        }
        break;
      case R.id.landscape_view_rotateButton:
        // Turn the right panel between 360 and 180 degrees in 3-degree steps
        if (rotated) {
          rotated = false;
          // Each tick moves 3 degrees every 5 ms, so 180 to 360 takes 60 ticks. The task checks
          // the flag on every tick, so if another tap flips it, this timer cancels itself on its
          // next run.
          TimerTask rotateForward = new TimerTask() {
            @Override public void run() {
              if (rotated || rotationAngle >= 360f) {
                rotationAngle = 360f;
                rotateForwardTimer.cancel();
              } else {
                rotationAngle += 3f;
                // The timer runs on its own thread, so the rotation is posted to run on the UI
                // thread, where view changes must happen.
                MainHorizontalView.this.post(new Runnable() {
                  @Override public void run() {
                    rightLayout.setRotation(rotationAngle);
                  }
                });
              }
            }
          };
          rotateForwardTimer = new Timer();
          rotateForwardTimer.schedule(rotateForward, 0, 5);
        } else {
          rotated = true;
          TimerTask rotateBack = new TimerTask() {
            @Override public void run() {
              if (!rotated || rotationAngle <= 180f) {
                rotationAngle = 180f;
                rotateBackTimer.cancel();
              } else {
                rotationAngle -= 3f;
                MainHorizontalView.this.post(new Runnable() {
                  @Override public void run() {
                    rightLayout.setRotation(rotationAngle);
                  }
                });
              }
            }
          };
          rotateBackTimer = new Timer();
          rotateBackTimer.schedule(rotateBack, 0, 5);
        }
        // Logged on every rotate tap, whichever way the panel is heading.
        MobclickAgent.onEvent(activity, "RotateRightView");
        ((TrackHelper.EventBuilder) TrackHelper.track()
            .event("Button-Android", "RotateRightView")
            .name("RotateRightView")
            .value(Float.valueOf(1f))).with(trackHelper);
        break;
      case R.id.landscape_mute_button_left:
        // Unmutes the left (Chinese) side. If the right side is already listening, both sides now
        // listen and the mode becomes auto; otherwise only Chinese is listened for.
        muteButtonLeft.setVisibility(View.GONE);
        recognitionProgressLeft.setVisibility(View.VISIBLE);
        if (recognitionProgressRight.getVisibility() == View.VISIBLE) {
          languageState = AppConstant.LANG_AUTO;
          activity.setLanguageMode(languageState, true);
          activity.setRecognitionEnabled(true);
          // addLocalizedTranslation supplies a hint entry that setText lays out like a
          // translation, with Chinese and English texts.
          setText(activity.addLocalizedTranslation("change_to_auto_language_mode", "小译将会智能识别您说的语种",
              "Listen to both languages now"));
        } else {
          languageState = AppConstant.LANG_ZH;
          activity.setLanguageMode(languageState, true);
          activity.setRecognitionEnabled(true);
          setText(activity.addLocalizedTranslation("change_to_zh_mode", "接下来小译会认为您说的是中文哦",
              "Please speak Chinese"));
        }
        HashMap<String, String> configs2 = new HashMap<>();
        configs2.put("languageState", languageState);
        // The type value is a fixed tag that every ChangeLanguageState event from this view
        // carries.
        configs2.put("type", "横屏");
        MobclickAgent.onEvent(activity, "ChangeLanguageState", configs2);
        ((TrackHelper.EventBuilder) TrackHelper.track()
            .event("Button-Android", "ChangeLanguageState")
            .name(languageState)
            .value(Float.valueOf(1f))).with(trackHelper);
        break;
      case R.id.landscape_mute_button_right:
        // Mirror of the left mute case: unmuting the right (English) side gives auto if the left
        // side is listening, otherwise English only.
        muteButtonRight.setVisibility(View.GONE);
        recognitionProgressRight.setVisibility(View.VISIBLE);
        if (recognitionProgressLeft.getVisibility() == View.VISIBLE) {
          languageState = AppConstant.LANG_AUTO;
          activity.setLanguageMode(languageState, true);
          activity.setRecognitionEnabled(true);
          setText(activity.addLocalizedTranslation("change_to_auto_language_mode", "小译将会智能识别您说的语种",
              "Listen to both languages now"));
        } else {
          languageState = AppConstant.LANG_EN;
          activity.setLanguageMode(languageState, true);
          activity.setRecognitionEnabled(true);
          setText(activity.addLocalizedTranslation("change_to_en_mode", "接下来小译会认为您说的是英文哦",
              "Please speak English"));
        }
        HashMap<String, String> configs3 = new HashMap<>();
        configs3.put("languageState", languageState);
        configs3.put("type", "横屏");
        MobclickAgent.onEvent(activity, "ChangeLanguageState", configs3);
        ((TrackHelper.EventBuilder) TrackHelper.track()
            .event("Button-Android", "ChangeLanguageState")
            .name(languageState)
            .value(Float.valueOf(1f))).with(trackHelper);
        break;
      case R.id.landscape_recognitionprogress_right:
        // Muting the right side leaves Chinese only if the left side still listens. If both are
        // now muted, recognition is switched off with no mode change, hint or analytics.
        recognitionProgressRight.setVisibility(View.GONE);
        muteButtonRight.setVisibility(View.VISIBLE);
        if (recognitionProgressLeft.getVisibility() == View.VISIBLE) {
          activity.setLanguageMode(AppConstant.LANG_ZH, true);
          activity.setRecognitionEnabled(true);
          setText(activity.addLocalizedTranslation("change_to_zh_mode", "接下来小译会认为您说的是中文哦",
              "Please speak Chinese"));
          HashMap<String, String> configs = new HashMap<>();
          configs.put("languageState", AppConstant.LANG_ZH);
          configs.put("type", "横屏");
          MobclickAgent.onEvent(activity, "ChangeLanguageState", configs);
          ((TrackHelper.EventBuilder) TrackHelper.track()
              .event("Button-Android", "ChangeLanguageState")
              .name(AppConstant.LANG_ZH)
              .value(Float.valueOf(1f))).with(trackHelper);
        } else {
          activity.setRecognitionEnabled(false);
        }
        break;
      case R.id.landscape_recognitionprogress_left:
        // Muting the left side leaves English only when the right side still listens. Otherwise
        // both sides are muted and recognition is disabled.
        recognitionProgressLeft.setVisibility(View.GONE);
        muteButtonLeft.setVisibility(View.VISIBLE);
        if (recognitionProgressRight.getVisibility() == View.VISIBLE) {
          activity.setLanguageMode(AppConstant.LANG_EN, true);
          activity.setRecognitionEnabled(true);
          setText(activity.addLocalizedTranslation("change_to_en_mode", "接下来小译会认为您说的是英文哦",
              "Please speak English"));
          HashMap<String, String> configs = new HashMap<>();
          configs.put("languageState", AppConstant.LANG_EN);
          configs.put("type", "横屏");
          MobclickAgent.onEvent(activity, "ChangeLanguageState", configs);
          ((TrackHelper.EventBuilder) TrackHelper.track()
              .event("Button-Android", "ChangeLanguageState")
              .name(AppConstant.LANG_EN)
              .value(Float.valueOf(1f))).with(trackHelper);
        } else {
          activity.setRecognitionEnabled(false);
        }
        break;
      default:
        break;
    }
  }

  @Override public boolean onLongClick(View v) {
    // Repeats the lookups from findViews by the same ids before dispatching the press.
    inputTextLeft = (CAdjustTextview) findViewById(R.id.landscape_view_inputtext_left);
    inputTextRight = (CAdjustTextview) findViewById(R.id.landscape_view_inputtext_right);
    lastTextLeft = (CAdjustTextview) findViewById(R.id.landscape_text_last_left);
    lastTextRight = (CAdjustTextview) findViewById(R.id.landscape_text_last_right);

    switch (v.getId()) {
      case R.id.landscape_view_inputtext_left:
        // Type 0 marks a current-text view and type 1 a previous-text view; the view itself tells
        // the listener which side.
        eventListener.onTextLongPress(0, inputTextLeft);
        // Returning false leaves the long click unconsumed, so the framework may still run its own
        // long-press handling.
        return false;
      case R.id.landscape_text_last_left:
        eventListener.onTextLongPress(1, lastTextLeft);
        return false;
      case R.id.landscape_view_inputtext_right:
        eventListener.onTextLongPress(0, inputTextRight);
        return false;
      case R.id.landscape_text_last_right:
        eventListener.onTextLongPress(1, lastTextRight);
        return false;
      default:
        return false;
    }
  }

  public void setEventListener(InterpreterEventListener eventListener) {
    this.eventListener = eventListener;
  }

  /**
   * Mode 0 shows the simultaneous icon; any other value shows the alternate icon.
   */
  public void setInterpreterModeButton(int interpreterMode) {
    if (interpreterMode == 0) {
      interpreterModeButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.simultaneous_landscape));
    } else {
      interpreterModeButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.alternate_landscape));
    }
  }

  /**
   * Sets the side controls to match a language state without calling the activity, unlike onClick.
   * Auto shows both animations, Chinese listens only on the left, and English only on the right.
   * Any other value, including null, mutes both sides.
   */
  public void setLanguageStateView(String languageState) {
    if (TextUtils.equals(languageState, AppConstant.LANG_AUTO)) {
      muteButtonRight.setVisibility(View.GONE);
      muteButtonLeft.setVisibility(GONE);
      recognitionProgressLeft.setVisibility(View.VISIBLE);
      recognitionProgressRight.setVisibility(VISIBLE);
    } else if (TextUtils.equals(languageState, AppConstant.LANG_ZH)) {
      recognitionProgressLeft.setVisibility(View.VISIBLE);
      recognitionProgressRight.setVisibility(View.GONE);
      muteButtonRight.setVisibility(View.VISIBLE);
      muteButtonLeft.setVisibility(GONE);
    } else if (TextUtils.equals(languageState, AppConstant.LANG_EN)) {
      recognitionProgressLeft.setVisibility(View.GONE);
      recognitionProgressRight.setVisibility(View.VISIBLE);
      muteButtonRight.setVisibility(View.GONE);
      muteButtonLeft.setVisibility(View.VISIBLE);
    } else {
      muteButtonRight.setVisibility(View.VISIBLE);
      muteButtonLeft.setVisibility(View.VISIBLE);
      recognitionProgressLeft.setVisibility(View.GONE);
      recognitionProgressRight.setVisibility(View.GONE);
    }
  }

  /**
   * The same level drives both animations, so the two sides always show equal amplitude.
   */
  public void setRmsChanged(int rmsdB) {
    recognitionProgressLeft.onRmsChanged(rmsdB);
    recognitionProgressRight.onRmsChanged(rmsdB);
  }

  /**
   * A null entry clears both input views. Otherwise the entry's input text decides placement:
   * Chinese input goes left with the translation right, and other input goes right with the
   * translation left.
   */
  public void setText(TranslateData inputText) {
    if (inputText == null) {
      inputTextLeft.setText("");
      inputTextRight.setText("");
    } else if (KeyboardUtils2.isChinese(inputText.getInputText())) {
      inputTextLeft.setAdjustedText(inputText.getInputText(), true);
      inputTextRight.setAdjustedText(inputText.getTranslateText(), false);
    } else {
      inputTextLeft.setAdjustedText(inputText.getTranslateText(), true);
      inputTextRight.setAdjustedText(inputText.getInputText(), false);
    }
  }

  public void setText(List<TranslateData> translateDataList) {
    // In a list of two or more, index 0 is the newest and index 1 the previous entry, and later
    // items are ignored. A single entry updates only the input views and leaves the previous-text
    // views as they were. An empty list shows a freshly constructed TranslateData.
    if (translateDataList.size() >= 2) {
      setTextPair(translateDataList.get(0), translateDataList.get(1));
    } else if (translateDataList.size() == 1) {
      setText(translateDataList.get(0));
    } else {
      setText(new TranslateData());
    }
  }

  public void setTrackHelper(Tracker trackHelper) {
    this.trackHelper = trackHelper;
  }

  /**
   * Callbacks for the host: onInterpreterModeClick fires on the mode button, and onTextLongPress
   * gets 0 for a current-text view and 1 for a previous-text view.
   */
  public interface InterpreterEventListener {
    void onInterpreterModeClick();

    void onTextLongPress(int type, View view);
  }
}
