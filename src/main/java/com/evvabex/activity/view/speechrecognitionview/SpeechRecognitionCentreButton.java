/*
 * Turns touches on a single image button into two recognition modes and reports them to a
 * listener. A press starts a 300 ms hold check: if the finger is still down it enters single
 * recognition, while lifting earlier starts continuous recognition, which the next press ends. In
 * single mode, moving more than the cancel distance above the button reports onMoveOutside, and
 * lifting there cancels rather than releases. selected, recognitionMode and the pending holdCheck
 * form the shared state, and the image is swapped at each step to match.
 */
package com.evvabex.activity.view.speechrecognitionview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evvabex.activity.R;
import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.utils.DensityUtils;

/**
 * 语音识别中心按钮
 */
public class SpeechRecognitionCentreButton extends FrameLayout {
    /**
     * 语音识别模式
     */
    private int recognitionMode = AppConstant.NULL_RECOGNITION;

    /**
     * True from a press until the recognition that press began has ended.
     */
    private boolean selected;
    private ImageView imageView;

    /**
     * 单次识别时，用户取消识别的距离
     */
    private int cancelDistance;

    private OnEventListener listener;

    /**
     * The pending hold check of the last press, cancelled when the press is ended or the button
     * disabled before it runs.
     */
    private Runnable holdCheck;

    public SpeechRecognitionCentreButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            LayoutInflater.from(getContext()).inflate(R.layout.speech_recognition_centre_button, this);
            imageView = findViewById(R.id.center_recognition_speech_iv);
            // Negative because it is compared with touch y relative to the view's top, so it means
            // about 20 dp above the button.
            cancelDistance = -DensityUtils.dp2px(context, 20.0F);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 禁用按钮
     */
    public void disable() {
        // Clears the selection, mode and pending hold check so the next press starts from scratch.
        removeCallbacks(holdCheck);
        this.selected = false;
        imageView.setImageResource(R.drawable.center_recognition_speech_unenable);
        recognitionMode = AppConstant.NULL_RECOGNITION;
        setEnabled(false);
    }

    /**
     * 启用按钮
     */
    public void enable() {
        this.selected = false;
        imageView.setImageResource(R.drawable.center_recognition_speech);
        recognitionMode = AppConstant.NULL_RECOGNITION;
        setEnabled(true);
    }

    /**
     * Shows the recording look while a language button records a single recognition.
     */
    public void startAnimation() {
        imageView.setImageResource(R.drawable.center_recognition_speech_press);
    }

    public void stopAnimation() {
        imageView.setImageResource(R.drawable.center_recognition_speech);
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    //单次识别
                    if (selected) {
                        // A second press ends continuous recognition. The mode is read before it is
                        // reset, so onRelease receives the mode that ended.
                        int endedMode = recognitionMode;
                        removeCallbacks(holdCheck);
                        selected = false;
                        recognitionMode = AppConstant.NULL_RECOGNITION;
                        imageView.setImageResource(R.drawable.center_recognition_speech);
                        listener.onRelease(endedMode);
                    } else {
                        selected = true;
                        holdCheck = new Runnable() {
                            @Override
                            public void run() {
                                // Runs 300 ms after the press; if the finger was lifted first,
                                // ACTION_UP has already set continuous mode and this does nothing.
                                if (recognitionMode == AppConstant.NULL_RECOGNITION) {
                                    recognitionMode = AppConstant.SINGLE_RECOGNITION;
                                    listener.onStart(recognitionMode);
                                    imageView.setImageResource(R.drawable.center_recognition_speech_press);
                                }
                            }
                        };
                        // 300 ms is the boundary between a tap and a hold.
                        postDelayed(holdCheck, 300);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Reported on every move event above the line, so the listener can receive it
                    // many times during one hold.
                    if (recognitionMode == AppConstant.SINGLE_RECOGNITION && event.getY() < cancelDistance) {
                        listener.onMoveOutside();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (selected) {
                        //开始连续识别
                        if (recognitionMode == AppConstant.NULL_RECOGNITION) {
                            recognitionMode = AppConstant.CONTINUOUS_RECOGNITION;
                            listener.onStart(recognitionMode);
                            imageView.setImageResource(R.drawable.center_recognition_speech_back);
                        }
                        //释放单次识别
                        else {
                            // The same line as in ACTION_MOVE decides whether a held single
                            // recognition is cancelled or completed.
                            if (event.getY() < cancelDistance) {
                                listener.onCancel();
                            } else {
                                listener.onRelease(recognitionMode);
                            }
                            selected = false;
                            recognitionMode = AppConstant.NULL_RECOGNITION;
                            imageView.setImageResource(R.drawable.center_recognition_speech);
                        }
                    }
                    break;
            }
        }

        // Always consuming the event keeps the rest of the gesture coming to this view, also while
        // disabled.
        return true;
    }

    /**
     * 必须实现该方法
     */
    public void setOnEventListener(OnEventListener listener) {
        // listener is called without a null check, so it must be set before the first touch.
        this.listener = listener;
    }

    public interface OnEventListener {
        void onStart(int recognitionMode);

        void onMoveOutside();

        void onRelease(int recognitionMode);

        void onCancel();
    }

}
