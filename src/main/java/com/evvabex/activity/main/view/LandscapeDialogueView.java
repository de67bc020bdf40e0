/*
 * Shows a full-screen landscape conversation panel split into two halves, one per language of the
 * current pair. Each half has a listening indicator, a mute button, the current text and the
 * previous text, and the zh half can be turned 180 degrees. enterLandscape forces landscape
 * fullscreen, puts both sides in the muted state and fills the texts from the translation history;
 * exitLandscape stops the recognizers and restores portrait. Tapping an indicator or a mute button
 * checks microphone permission first, then tells the EvvaBex singleton which language, if any, to
 * recognize. The setText overloads store the shown history pair in lastInformations, which the
 * long-press copy/share/replay/delete menu reads.
 */
package com.evvabex.activity.main.view;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.model.CLanguage;
import com.evvabex.activity.model.Information;
import com.evvabex.activity.model.TranslateData;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.LanguageManager;
import com.evvabex.activity.utils.PermissionCollector;
import com.evvabex.activity.utils.ShareUtils;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.InformationFactory;
import com.evvabex.activity.utils.TranslationHistory;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.speechrecognitionview.RecognitionProgressView;
import com.umeng.analytics.MobclickAgent;

import app.dialogue.HorizontalItemPopup;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import popup.PermissionTipPopup;

public class LandscapeDialogueView extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Notified when the close button is tapped; the close case in onClick does nothing else, so
     * leaving landscape is up to the listener.
     */
    public interface CloseListener {
        void onClose();
    }
    private View zhLayout;
    private HorizontalItemPopup popupMenu;
    /**
     * Pair set by setText(Information[]): slot 0 is the entry in the current texts, slot 1 the
     * entry in the last texts, and either slot may be null. It stays null until that overload
     * runs, and until then long presses open no menu.
     */
    private Information[] lastInformations;
    private MainActivity activity;
    private ImageButton rotateButton;
    private TextView inputTextZh;
    private TextView inputTextForeign;
    /**
     * True while zhLayout is turned, or turning, toward 180 degrees; each rotate tap flips it, and
     * the running timer task stops itself once it sees the flag change.
     */
    private boolean rotating;
    /**
     * rotateTimer drives the angle up to 360 and reverseTimer drives it down to 180; each is
     * replaced on every tap and cancels itself from inside its own task.
     */
    private Timer rotateTimer;
    private Timer reverseTimer;
    private RecognitionProgressView progressZh;
    private RecognitionProgressView progressForeign;
    private ImageButton interpreterModeButton;
    private ImageButton muteButtonZh;
    private ImageButton muteButtonForeign;
    private TextView lastTextZh;
    private TextView lastTextForeign;
    private PermissionTipPopup permissionNotice = null;

    /**
     * Current rotation of zhLayout in degrees, kept between 180 and 360 by the timer tasks; 360 is
     * the upright starting state.
     */
    private float rotationAngle = 360f;
    private CloseListener closeListener = null;

    public LandscapeDialogueView(Context context) {
        super(context);
        // The cast means only a MainActivity can host this view; it supplies colors, drawables,
        // strings and the permission record.
        activity = (MainActivity) context;
        LayoutInflater.from(getContext()).inflate(R.layout.dialogue_horizontal_view, this);
        bindViews();
        bindListeners();
        // Holds the screen awake while this view is attached and visible.
        setKeepScreenOn(true);
    }

    /**
     * Swaps between simultaneous and alternate interpreter modes and reports the outcome in the
     * text area as a split-translation tip built from a string key.
     */
    private void toggleInterpreterMode() {
        String tipKey;
        // Simultaneous mode switches to alternate. Switching to simultaneous can be refused by
        // updateInterpreterMode, and then the button keeps its icon and the headset tip is shown
        // instead.
        if (EvvaBex.getInstance().getInterpreterMode() == AppConstant.INTERPRETER_SIMULTANEOUS) {
            EvvaBex.getInstance().updateInterpreterMode(AppConstant.INTERPRETER_ALTERNATE);
            setInterpreterModeButton(AppConstant.INTERPRETER_ALTERNATE);
            tipKey = "change_to_alernative_mode";
        } else if (EvvaBex.getInstance().updateInterpreterMode(AppConstant.INTERPRETER_SIMULTANEOUS)) {
            setInterpreterModeButton(AppConstant.INTERPRETER_SIMULTANEOUS);
            tipKey = "change_to_simulatenous_mode";
        } else {
            tipKey = "change_to_simulatenous_mode_without_headset";
        }
        setText(InformationFactory.buildSplitTranslationInformation(tipKey));
    }

    /**
     * Restarts continuous recognition for a single language code. The click handler passes null
     * when both sides are unmuted, which sends an empty code instead of one language.
     */
    private void updateLanguage(CLanguage language) {
        if (language == null) {
            EvvaBex.getInstance().updateLanguageMode("", AppConstant.CONTINUOUS_RECOGNITION);
        } else {
            EvvaBex.getInstance().updateLanguageMode(
                    language.getLanguage_code(), AppConstant.CONTINUOUS_RECOGNITION);
        }
    }

    /**
     * Looks up an indicator, applies its colors and starts its animation at once; the zh side
     * passes null instead of the four-color array.
     */
    private RecognitionProgressView initProgressView(int idRes, int[] colors) {
        RecognitionProgressView progressView = findViewById(idRes);
        progressView.setColors(colors);
        progressView.start();
        return progressView;
    }

    private void bindViews() {
        zhLayout = findViewById(R.id.landscape_zh_layout);
        rotateButton = findViewById(R.id.landscape_view_rotateButton);
        interpreterModeButton = findViewById(R.id.landscape_interpretermode_button);
        inputTextZh = findViewById(R.id.landscape_view_inputtext_zh);
        inputTextForeign = findViewById(R.id.landscape_view_inputtext_foreign);
        lastTextZh = findViewById(R.id.landscape_text_last_zh);
        lastTextForeign = findViewById(R.id.landscape_text_last_foreign);
        int color1 = ContextCompat.getColor(activity, R.color.color1);
        int color2 = ContextCompat.getColor(activity, R.color.color2);
        int color3 = ContextCompat.getColor(activity, R.color.color3);
        int color4 = ContextCompat.getColor(activity, R.color.color4);
        int[] colors = new int[]{color1, color2, color3, color4};
        progressZh = initProgressView(R.id.landscape_recognitionprogress_zh, null);
        progressForeign = initProgressView(R.id.landscape_recognitionprogress_foreign, colors);
        muteButtonZh = findViewById(R.id.landscape_mute_button_zh);
        muteButtonForeign = findViewById(R.id.landscape_mute_button_foreign);
        // Uniform autosize shrinks long text to fit: current texts between 16 and 32, last texts
        // between 10 and 18, in steps of 1. The unit argument 1 is TypedValue.COMPLEX_UNIT_DIP, so
        // the sizes are in dp.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(inputTextZh, 16, 32, 1, 1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(inputTextForeign, 16, 32, 1, 1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lastTextZh, 10, 18, 1, 1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lastTextForeign, 10, 18, 1, 1);
    }

    /**
     * Returns true only when RECORD_AUDIO is already granted. Otherwise it requests it with
     * request code 1, switches the activity to portrait, keeps a permission tip in
     * permissionNotice and returns false, so the caller leaves the listening state as it was.
     * resumeLandscape later dismisses that tip.
     */
    private Boolean checkRecordPermission() {
        if (ContextCompat.checkSelfPermission(getContext(), "android.permission.RECORD_AUDIO")
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) getContext(), AppConstant.PERMISSION_ONLY_RECORD_AUDIO, 1);
            ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            permissionNotice = new PermissionTipPopup(activity, activity.getString(R.string.permission_record_audio));
            return false;
        }
        return true;
    }

    private void bindListeners() {
        rotateButton.setOnClickListener(this);
        interpreterModeButton.setOnClickListener(this);
        progressZh.setOnClickListener(this);
        progressForeign.setOnClickListener(this);
        muteButtonForeign.setOnClickListener(this);
        muteButtonZh.setOnClickListener(this);
        inputTextZh.setOnLongClickListener(this);
        inputTextForeign.setOnLongClickListener(this);
        lastTextZh.setOnLongClickListener(this);
        lastTextForeign.setOnLongClickListener(this);
        findViewById(R.id.landscape_view_close).setOnClickListener(this);
    }

    /**
     * Undoes enterLandscape: stops all recognizers, returns to portrait, drops fullscreen,
     * restores the default navigation bar and hides this view.
     */
    public void exitLandscape() {
        EvvaBex.getInstance().stopRecognizers(AppConstant.NULL_RECOGNITION);
        Activity currentActivity = (Activity) getContext();
        currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        StatusBarUtil.setDefaultNavigationBar(currentActivity);
        setVisibility(GONE);
    }

    /**
     * Forces landscape again, which also reverses the portrait switch made by
     * checkRecordPermission, and dismisses the permission tip if one was created. The reference is
     * not cleared, so later calls dismiss the same tip again.
     */
    public void resumeLandscape() {
        ((Activity) getContext()).setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        if (permissionNotice != null) {
            permissionNotice.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        Tracker.onClick(view);
        TimerTask rotationTask;
        switch (view.getId()) {
            case R.id.landscape_view_rotateButton:
                // A tap while turned starts rotateTimer, which adds 3 degrees every 5 ms until the
                // angle reaches 360; from 180 that is 60 ticks, about 300 ms. The angle changes on
                // the timer thread, and setRotation is posted to the UI thread.
                if (rotating) {
                    rotating = false;
                    rotationTask = new TimerTask() {
                        @Override
                        public void run() {
                            // Ends when a newer tap has set rotating again or the target is
                            // reached, and leaves the angle at exactly 360.
                            if (rotating || rotationAngle >= 360) {
                                rotationAngle = 360;
                                rotateTimer.cancel();
                                return;
                            }
                            rotationAngle += 3;
                            post(new Runnable() {

                                @Override
                                public void run() {
                                    zhLayout.setRotation(rotationAngle);
                                }
                            });
                        }
                    };
                    rotateTimer = new Timer();
                    rotateTimer.schedule(rotationTask, 0, 5);
                } else {
                    // A tap while upright starts reverseTimer, the mirror of the branch above: 3
                    // degrees less every 5 ms down to 180.
                    rotating = true;
                    rotationTask = new TimerTask() {
                        @Override
                        public void run() {
                            // Ends when a newer tap has cleared rotating or the angle reaches 180,
                            // and leaves it at exactly 180.
                            if (!rotating || rotationAngle <= 180) {
                                rotationAngle = 180;
                                reverseTimer.cancel();
                                return;
                            }
                            rotationAngle -= 3;
                            post(new Runnable() {

                                @Override
                                public void run() {
                                    zhLayout.setRotation(rotationAngle);
                                }
                            });
                        }
                    };
                    reverseTimer = new Timer();
                    reverseTimer.schedule(rotationTask, 0, 5);
                }
                MobclickAgent.onEvent((Context) activity, "RotateRightView");
                break;
            case R.id.landscape_interpretermode_button:
                toggleInterpreterMode();
                break;
            // The zh indicator is visible only while zh is listening, so tapping it mutes zh. If
            // the foreign indicator is still visible, recognition switches to getLanguageMode1
            // alone; if both sides are now muted, the recognizers stop.
            case R.id.landscape_recognitionprogress_zh:
                if (checkRecordPermission()) {
                    PermissionCollector.INSTANCE.setVoiceGranted(activity);
                    progressZh.setVisibility(RecognitionProgressView.GONE);
                    muteButtonZh.setVisibility(RecognitionProgressView.VISIBLE);

                    // The other side's indicator visibility is the only record of whether that
                    // side is listening.
                    if (progressForeign.getVisibility() == RecognitionProgressView.VISIBLE) {
                        updateLanguage(LanguageManager.Companion.getInstance().getLanguageMode1());
                    } else {
                        EvvaBex.getInstance().stopRecognizers(
                                AppConstant.NULL_RECOGNITION);
                    }
                }
                break;
            // Mirror of the zh case: mutes the foreign side and keeps only getLanguageMode2 if zh
            // is still listening, otherwise stops the recognizers.
            case R.id.landscape_recognitionprogress_foreign:
                if (checkRecordPermission()) {
                    PermissionCollector.INSTANCE.setVoiceGranted(activity);
                    progressForeign.setVisibility(RecognitionProgressView.GONE);
                    muteButtonForeign.setVisibility(RecognitionProgressView.VISIBLE);

                    if (progressZh.getVisibility() == RecognitionProgressView.VISIBLE) {
                        updateLanguage(LanguageManager.Companion.getInstance().getLanguageMode2());
                    } else {
                        EvvaBex.getInstance().stopRecognizers(
                                AppConstant.NULL_RECOGNITION);
                    }
                }
                break;
            // Unmutes zh. If foreign is already listening, both sides listen through
            // updateLanguage(null); otherwise only getLanguageMode2 is recognized, the language
            // setText treats as the zh side.
            case R.id.landscape_mute_button_zh:
                if (checkRecordPermission()) {
                    PermissionCollector.INSTANCE.setVoiceGranted(activity);
                    muteButtonZh.setVisibility(ImageButton.GONE);
                    progressZh.setVisibility(RecognitionProgressView.VISIBLE);

                    if (progressForeign.getVisibility() == RecognitionProgressView.VISIBLE) {
                        updateLanguage(null);
                    } else {
                        updateLanguage(LanguageManager.Companion.getInstance().getLanguageMode2());
                    }
                }
                break;
            // Unmutes the foreign side: both sides listen if zh is already on, otherwise only
            // getLanguageMode1.
            case R.id.landscape_mute_button_foreign:
                if (checkRecordPermission()) {
                    PermissionCollector.INSTANCE.setVoiceGranted(activity);
                    muteButtonForeign.setVisibility(ImageButton.GONE);
                    progressForeign.setVisibility(RecognitionProgressView.VISIBLE);

                    if (progressZh.getVisibility() == RecognitionProgressView.VISIBLE) {
                        updateLanguage(null);
                    } else {
                        updateLanguage(LanguageManager.Companion.getInstance().getLanguageMode1());
                    }
                }
                break;
            case R.id.landscape_view_close:
                if (closeListener != null) {
                    closeListener.onClose();
                }
                break;
        }
    }

    /**
     * Pairs each text view with the entry it shows: the last texts use slot 1 and the current
     * texts use slot 0. Returning false leaves the event unconsumed.
     */
    @Override
    public boolean onLongClick(View view) {
        if (lastInformations == null) {
            return false;
        }
        switch (view.getId()) {
            case R.id.landscape_text_last_zh:
                showCopyMenu(lastTextZh, lastInformations[1]);
                break;
            case R.id.landscape_text_last_foreign:
                showCopyMenu(lastTextForeign, lastInformations[1]);
                break;
            case R.id.landscape_view_inputtext_zh:
                showCopyMenu(inputTextZh, lastInformations[0]);
                break;
            case R.id.landscape_view_inputtext_foreign:
                showCopyMenu(inputTextForeign, lastInformations[0]);
                break;
        }
        return false;
    }

    public void pauseRecognition() {
        progressZh.reset();
        progressForeign.reset();
        progressZh.start();
        progressForeign.start();
    }

    /**
     * Does nothing unless idle. Only the zh indicator is checked: if it is not running, both
     * indicators are reset and restarted together.
     */
    public void resumeRecognitionIfIdle(boolean idle) {
        if (!idle) {
            return;
        }
        if (!progressZh.isRunning()) {
            progressZh.reset();
            progressForeign.reset();
            progressZh.start();
            progressForeign.start();
        }
    }

    /**
     * Starts both indicators without resetting them first, unlike pauseRecognition.
     */
    public void restartRecognition() {
        progressZh.start();
        progressForeign.start();
    }

    public void setEventListener(CloseListener listener) {
        this.closeListener = listener;
    }


    /**
     * Mode 0 selects the simultaneous icon, and every other value selects the alternate icon.
     */
    public void setInterpreterModeButton(int mode) {
        if (mode == 0) {
            interpreterModeButton.setImageDrawable(
                    ContextCompat.getDrawable(activity, R.drawable.simultaneous_landscape));
        } else {
            interpreterModeButton.setImageDrawable(
                    ContextCompat.getDrawable(activity, R.drawable.alternate_landscape));
        }
    }

    /**
     * Puts both sides in the muted state: mute buttons shown, indicators hidden. enterLandscape
     * starts from this state.
     */
    public void setRecognitionLanguageStateView(String language) {
        muteButtonForeign.setVisibility(ImageButton.VISIBLE);
        muteButtonZh.setVisibility(ImageButton.VISIBLE);

        progressZh.setVisibility(RecognitionProgressView.GONE);
        progressForeign.setVisibility(RecognitionProgressView.GONE);

    }

    /**
     * Feeds the same level to both indicators, whichever side is listening.
     */
    public void setRmsChanged(int rmsdB) {
        progressZh.setProgress(rmsdB);
        progressForeign.setProgress(rmsdB);
    }

    /**
     * Splits one entry between the halves. When the input language equals getLanguageMode2's code,
     * the zh text gets the input and the foreign text gets the translation; otherwise they swap.
     * For example, input A in that code with translation B gives zh=A, foreign=B. A null entry or
     * one without translate data clears both current texts.
     */
    public void setText(Information information) {
        if (information == null || information.getTranslateData() == null) {
            inputTextZh.setText("");
            inputTextForeign.setText("");
            return;
        }

        String lang_zh = LanguageManager.Companion.getInstance().getLanguageMode2().getLanguage_code();
        if (TextUtils.equals(information.getTranslateData().getInputLanguage(), lang_zh)) {
            inputTextZh.setText(information.getTranslateData().getInputText());
            inputTextForeign.setText(information.getTranslateData().getTranslateText());
        } else {
            inputTextZh.setText(information.getTranslateData().getTranslateText());
            inputTextForeign.setText(information.getTranslateData().getInputText());
        }
    }

    /**
     * Switches to landscape fullscreen, shows the view, sets the translation scene to voice,
     * restarts the indicator animations, syncs the mode icon, starts with both sides muted, then
     * fills the texts from history. The history step sets lastInformations unless the history is
     * empty.
     */
    public void enterLandscape() {
        Activity activity = (Activity) getContext();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setVisibility(VISIBLE);
        EvvaBex.getInstance().setTransScene("voice");
        pauseRecognition();
        setInterpreterModeButton(EvvaBex.getInstance().getInterpreterMode());
        setRecognitionLanguageStateView("");
        TranslationHistory translationHistory = TranslationHistory.Companion.getInstance();
        setText(translationHistory.getItems());
    }

    /**
     * Reuses one popup but replaces its listener on every call, so the callbacks act on the latest
     * textView and information. Each action hides the popup afterwards; in share, replay and
     * delete, an exception is ignored and the popup still hides.
     */
    public void showCopyMenu(final TextView textView, final Information information) {
        if (popupMenu == null) {
            popupMenu = new HorizontalItemPopup(getContext());
        }
        popupMenu.setListener(new HorizontalItemPopup.HorizontalMenuListener() {
            @Override
            public void onCopy() {
                CharSequence text = textView.getText();
                KeyboardUtils2.copyText(activity, text);
                ToastUtils.showLongToastRes(getContext(), R.string.copy_complete);
                MobclickAgent.onEvent(getContext(), "copy");
                popupMenu.hide();
            }

            @Override
            public void onShare() {
                try {
                    MobclickAgent.onEvent(getContext(), "share");
                    if (information.getTranslateData() != null) {
                        // Shares the input and the translation joined by a newline, together with
                        // the current user id.
                        ShareUtils.shareText(getContext(), information.getTranslateData().getInputText() +
                                "\n" + information.getTranslateData().getTranslateText(), "", UserManager.getInstance().getUserId());
                    }
                } catch (Exception e) {
                }
                popupMenu.hide();
            }

            @Override
            public void onReplay() {
                try {
                    // Replay chooses the voice by matching the shown text. If it equals the
                    // translation, it is spoken with the translation language and speech;
                    // otherwise it uses the input language and speech.
                    String message = (String) textView.getText();
                    if (TextUtils.equals(information.getTranslateData().getTranslateText(), message)) {
                        EvvaBex.getInstance().speakText(message, information.getTranslateData().getTranslateLanguage(),
                                information.getTranslateData().getTranslateSpeech());
                    } else {
                        EvvaBex.getInstance().speakText(message, information.getTranslateData().getInputLanguage(),
                                information.getTranslateData().getInputSpeech());

                    }
                } catch (Exception e) {
                }
                popupMenu.hide();
            }

            @Override
            public void onDelete() {
                try {
                    // Removes the entry from history and redraws from what remains. delete() is
                    // called on the translate data and on the entry only when its type is not 0.
                    TranslationHistory.Companion translationHistory = TranslationHistory.Companion;
                    translationHistory.getInstance().getItems().remove(information);
                    setText(translationHistory.getInstance().getItems());

                    if (information != null && information.getType() != 0) {
                        if (information.getTranslateData() != null) {
                            information.getTranslateData().delete();
                        }
                        information.delete();
                    }
                    MobclickAgent.onEvent(getContext(), "delete");
                } catch (Exception e) {
                }
                popupMenu.hide();
            }
        });
        popupMenu.showAtAnchor(this, textView);
    }

    /**
     * Needs an array of at least two slots. Slot 0 fills the current texts through
     * setText(Information), and slot 1 fills the last texts by the same language-side rule. Slot 1
     * being null or lacking data clears only the last texts.
     */
    public void setText(Information[] informations) {
        this.lastInformations = informations;
        setText(informations[0]);
        if (informations[1] == null || informations[1].getTranslateData() == null) {
            lastTextZh.setText("");
            lastTextForeign.setText("");
            return;
        }
        String lang_zh = LanguageManager.Companion.getInstance().getLanguageMode2().getLanguage_code();
        if (TextUtils.equals(informations[1].getTranslateData().getInputLanguage(), lang_zh)) {
            lastTextZh.setText(informations[1].getTranslateData().getInputText());
            lastTextForeign.setText(informations[1].getTranslateData().getTranslateText());
        } else {
            lastTextZh.setText(informations[1].getTranslateData().getTranslateText());
            lastTextForeign.setText(informations[1].getTranslateData().getInputText());
        }
    }

    /**
     * Builds the shown pair from history. With two or more items it takes the first two non-null
     * entries of type 0 or 1 in list order; for example, [type 2, A type 0, null, B type 1, C type
     * 0] gives slot 0 = A and slot 1 = B. A single item goes to slot 0 unchecked.
     */
    public void setText(List<Information> data) {
        if (data.size() >= 2) {
            Information[] informations = new Information[2];
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i) == null) {
                    continue;
                }
                if (data.get(i).getType() == 0
                        || data.get(i).getType() == 1) {
                    if (informations[0] == null) {
                        informations[0] = data.get(i);
                    } else {
                        informations[1] = data.get(i);
                        // Setting i to the size ends the loop once both slots are filled.
                        i = data.size();
                    }
                }

            }
            setText(informations);
        } else if (data.size() == 1) {
            Information[] informations = new Information[2];
            informations[0] = data.get(0);
            setText(informations);
        } else {
            // An empty history shows a hint entry with input language LANG_ZH. Its translation
            // text is chosen for three language modes, and any other mode leaves it unset. Which
            // half gets the input still depends on whether getLanguageMode2's code equals LANG_ZH.
            Information information = new Information();
            TranslateData translateData = new TranslateData();
            translateData.setInputLanguage(AppConstant.LANG_ZH);
            translateData.setInputText("点击下方话筒，开始翻译语音");
            if (TextUtils.equals(EvvaBex.getInstance().getLanguageMode(), AppConstant.LANG_ZH_EN)) {
                translateData.setTranslateText("Click the microphone below to start voice translation");
            } else if (TextUtils.equals(EvvaBex.getInstance().getLanguageMode(), AppConstant.LANG_ZH_JP)) {
                translateData.setTranslateText("音声翻訳を開始するには、以下のマイクロフォンをクリックしてください");
            } else if (TextUtils.equals(EvvaBex.getInstance().getLanguageMode(), AppConstant.LANG_ZH_KO)) {
                translateData.setTranslateText("아래 마이크를 클릭하여 음성 번역을 시작합니다");
            }
            information.setTranslateData(translateData);
            setText(information);
        }
    }
}
