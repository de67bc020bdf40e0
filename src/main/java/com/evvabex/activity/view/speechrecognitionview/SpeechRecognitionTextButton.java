/*
 * Text version of the recognition button that can also act as a confirm or cancel button. In
 * COMMON state a press starts a 300 ms check: a hold enters single recognition, a quicker lift
 * enters continuous recognition, and the next press ends it; in single mode the cancel distance
 * decides between onCancel and onRelease on lift. In CONFIRM or CANCEL state presses are ignored
 * and any lift reports onRelease or onCancel instead. updateMode, enable and disable set the mode
 * together with the text color, left drawable and background, so each look matches one mode.
 */
package com.evvabex.activity.view.speechrecognitionview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.evvabex.activity.R;
import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.utils.DensityUtils;
import com.evvabex.activity.view.DrawableTextView;

/**
 * 语音识别文字按钮
 */
public class SpeechRecognitionTextButton extends FrameLayout {
    /**
     * 语音识别模式
     */
    private int recognitionMode = AppConstant.NULL_RECOGNITION;

    private int textColor;
    private boolean selected;

    /**
     * 单次识别时，用户取消识别的距离
     */
    private int cancelDistance;
    /**
     * Chosen by setModel; only COMMON lets a press start recognition.
     */
    private TextButtonState state = TextButtonState.COMMON;
    private OnEventListener listener;
    private DrawableTextView textView;

    public SpeechRecognitionTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.speech_recognition_text_button, this);
        textView = findViewById(R.id.language_button);
        textView.setEnabled(false);
        cancelDistance = -DensityUtils.dp2px(context, 20.0F);
        // Kept so enable() and single mode can restore the normal text color after other states
        // change it.
        textColor = getResources().getColor(R.color.main_set_text);
    }

    /**
     * 更新识别模式
     */
    public void updateMode(int mode) {
        this.recognitionMode = mode;
        // Only single mode gets the highlighted background; continuous and unset modes share the
        // gray look.
        if (recognitionMode == AppConstant.SINGLE_RECOGNITION) {
            textView.setTextColor(textColor);
            textView.setLeftDrawable(null);
            setBackgroundResource(R.drawable.speed_recognition_bright_green98_elliptic_bt);
        } else {
            textView.setTextColor(Color.parseColor("#5D615F"));
            setBackgroundResource(R.drawable.grayeb_elliptic_bt);
        }
    }

    /**
     * 禁用按钮
     */
    public void disable() {
        this.selected = false;
        this.recognitionMode = AppConstant.NULL_RECOGNITION;
        textView.setLeftDrawable(null);
        textView.setTextColor(Color.parseColor("#CCD0D1"));
        setBackgroundResource(R.drawable.grayeb_elliptic_bt);
        setEnabled(false);
    }

    /**
     * 启用按钮
     */
    public void enable() {
        this.selected = false;
        this.recognitionMode = AppConstant.NULL_RECOGNITION;
        textView.setLeftDrawable(null);
        textView.setTextColor(textColor);
        setBackgroundResource(R.drawable.speed_recognition_grayeb_elliptic_bt);
        setEnabled(true);
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Presses in CONFIRM or CANCEL state are consumed without effect, leaving the
                    // lift to handle them.
                    if (state != TextButtonState.COMMON) return true;
                    //单次识别
                    if (selected) {
                        // The mode is read before enable() resets it, so onRelease receives the
                        // mode that ended.
                        int endedMode = recognitionMode;
                        enable();
                        listener.onRelease(endedMode);
                    } else {
                        selected = true;
                        // setModel(COMMON) leaves the mode at SINGLE through updateMode, so it is
                        // cleared here; otherwise the delayed check would not fire and the lift
                        // would be treated as ending a single recognition.
                        if (recognitionMode != AppConstant.NULL_RECOGNITION)
                            recognitionMode = AppConstant.NULL_RECOGNITION;
                        // After 300 ms, a mode still unset means the finger is held, so single
                        // recognition starts; a lift before then has already chosen continuous.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if (recognitionMode == AppConstant.NULL_RECOGNITION) {
                                    updateMode(AppConstant.SINGLE_RECOGNITION);
                                    listener.onStart(recognitionMode);
                                }
                            }
                        }, 300);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Reported on every move event above the line while held, so the listener may
                    // receive it many times.
                    if (recognitionMode == AppConstant.SINGLE_RECOGNITION && event.getY() < cancelDistance) {
                        listener.onMoveOutside();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // CONFIRM and CANCEL act on any release, whether or not this button was
                    // selected. The mode is read before enable() resets it, so onRelease receives
                    // the mode that ended.
                    if (state == TextButtonState.CONFIRM) {
                        int endedMode = recognitionMode;
                        enable();
                        listener.onRelease(endedMode);
                        return true;
                    }
                    if (state == TextButtonState.CANCEL) {
                        listener.onCancel();
                        return true;
                    }
                    if (selected) {
                        //开始连续识别
                        if (recognitionMode == AppConstant.NULL_RECOGNITION) {
                            updateMode(AppConstant.CONTINUOUS_RECOGNITION);
                            listener.onStart(recognitionMode);
                        }
                        //释放单次识别
                        else {
                            // The reset happens before the callback, so listeners see the enabled
                            // look, but the mode is read first so they still receive it.
                            int endedMode = recognitionMode;
                            enable();
                            // As in ACTION_MOVE, lifting more than the cancel distance above the
                            // view's top cancels the single recognition.
                            if (event.getY() < cancelDistance) {
                                listener.onCancel();
                            } else {
                                listener.onRelease(endedMode);
                            }
                        }
                    }
                    break;
            }
        }
        // Always consuming the event keeps the whole gesture on this view, including while
        // disabled.
        return true;
    }

    /**
     * Unlike enable() and disable(), this changes only the enabled flag and keeps mode, selection
     * and look.
     */
    public void setButtonEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    public void setModel(TextButtonState state) {
        this.state = state;
        // CONFIRM shows the translate label in white on the green background; CANCEL shows the
        // cancel label; COMMON falls back to the single-recognition look and also sets the mode to
        // SINGLE.
        if (state == TextButtonState.CONFIRM) {
            textView.setTextColor(Color.parseColor("#FFFFFF"));
            textView.setLeftDrawable(null);
            textView.setText(getResources().getString(R.string.translate));
            setBackgroundResource(R.drawable.bright_green48_elliptic_bt);
        } else if (state == TextButtonState.CANCEL) {
            textView.setTextColor(getResources().getColor(R.color.web_text_normally));
            setBackgroundResource(R.drawable.speed_recognition_grayeb_elliptic_bt);
            textView.setText(getResources().getString(R.string.cancel));
        } else {
            updateMode(AppConstant.SINGLE_RECOGNITION);
        }
    }


    /**
     * 必须实现该方法
     */
    public void setOnEventListener(OnEventListener listener) {
        // listener is called without a null check, so it must be set before the first touch.
        this.listener = listener;
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }


    public enum TextButtonState {
        CANCEL, CONFIRM, COMMON
    }



    public interface OnEventListener {
        void onStart(int recognitionMode);

        void onMoveOutside();

        void onRelease(int recognitionMode);

        void onCancel();
    }
}
