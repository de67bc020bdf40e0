/*
 * Shows a short notice after a word-book note is added or removed. The type chooses the layout and
 * how long the notice stays up. showForWord stores the word id, dims the activity window to half
 * alpha, shows the popup centered and starts a countdown timer. The timer dismisses the popup once
 * less than a second remains. The dismiss listener stops the timer and restores full alpha
 * whichever way the popup closes. Only the add layout has the word-book and write-note links, and
 * the write-note link passes along the stored word id. Only the two type constants configure the
 * popup.
 */
package popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.WordBookActivity;
import com.evvabex.activity.activity.WordBookDetailActivity;
import com.evvabex.activity.utils.Logger;
import com.umeng.analytics.MobclickAgent;

/**
 * 单词本笔记添加/移除成功提示弹出框
 */
public class WordNotePopup extends PopupWindow {

    public static final int TYPE_REMOVE = 0;
    public static final int TYPE_ADD = 1;

    private View contentView = null;
    private Context context;
    private AutoDismissTimer countDownTimer;
    private int type;
    /**
     * Set by showForWord and read later by the write-note click handler.
     */
    private String wordId;

    public WordNotePopup(Context context, int type) {
        this.context = context;
        this.type = type;
        initView();
    }

    private class AutoDismissTimer extends CountDownTimer {

        //构造函数
        //millisInFuture:毫秒数
        //countDownInterval:递减毫秒数
        public AutoDismissTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        //计时完毕时触发
        @Override
        public void onFinish() {
            // onFinish only cancels; the closing itself is done in onTick.
            cancel();
        }

        //剩余不足1秒时关闭弹窗
        @Override
        public void onTick(long millisUntilFinished) {
            // With 300 ms ticks, a 5000 ms add timer reports about 5000, 4700, … 1100, 800 and
            // closes at about 800, roughly 4.2 s after it starts. The 3000 ms remove timer closes
            // at about 900, roughly 2.1 s after it starts.
            if (millisUntilFinished < 1000) {
                if (WordNotePopup.this.isShowing()) {
                    WordNotePopup.this.dismiss();
                }
            }
        }
    }

    private void setupRemoveView() {
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        switch (type) {
            case TYPE_REMOVE:
                contentView = inflater.inflate(R.layout.wordbook_note_remove_success_tip, null);
                setupRemoveView();
                break;

            case TYPE_ADD:
                contentView = inflater.inflate(R.layout.wordbook_note_add_success_tip, null);
                // Only the add layout gets click handlers, because only it holds the two link
                // views.
                bindClickListeners();
                break;

            default:
                return;
        }

        Logger.e(contentView.toString());
        setAnimationStyle(R.style.paypop_anim_style);
        setFocusable(true);
        setOutsideTouchable(true);
        // The content view is made focusable so the focusable window can take key events such as
        // back.
        contentView.setFocusableInTouchMode(true);
        contentView.setFocusable(true);
        setContentView(contentView);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        // Add notices stay longer than remove notices, presumably to leave time for the links;
        // their last-second cutoffs are traced in onTick above.
        if (type == TYPE_ADD) {
            countDownTimer = new AutoDismissTimer(5000, 300);
        } else {
            countDownTimer = new AutoDismissTimer(3000, 300);
        }

        // This runs on every dismissal path, including outside taps and the link handlers, so the
        // dimming from showForWord is always undone.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                countDownTimer.cancel();
                setWindowAlpha(1.0f);
            }
        });
    }

    private void bindClickListeners() {
        View wordbookLink = contentView.findViewById(R.id.wordbook_link);
        wordbookLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                context.startActivity(new Intent(context, WordBookActivity.class));
                dismissIfShowing();

                MobclickAgent.onEvent(context, "click_workbook_from_pop");
            }
        });

        View writeNote = contentView.findViewById(R.id.write_note);
        writeNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                Intent intent = new Intent(context, WordBookDetailActivity.class);
                intent.putExtra("action", "write_note");
                // wordId is whatever showForWord last stored, and it is null if showForWord was
                // never called.
                intent.putExtra("wordId", wordId);
                context.startActivity(intent);
                dismissIfShowing();

                MobclickAgent.onEvent(context, "click_write_note_from_pop");
            }
        });

    }

    /**
     * Callers can use this from any state; it does nothing when the popup is not showing.
     */
    public void dismissIfShowing() {
        if (isShowing()) {
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();

    }

    public void setWindowAlpha(float bgAlpha) {
        // The context that inflated the content view must be an Activity, or this cast fails.
        WindowManager.LayoutParams lp = ((Activity) contentView.getContext()).getWindow().getAttributes();
        lp.alpha = bgAlpha;
        ((Activity) contentView.getContext()).getWindow().setAttributes(lp);
    }

    public void showForWord(Activity activity, String wordId) {
        // The id is stored even if the checks below stop the popup from showing.
        this.wordId = wordId;
        // Skipping when already showing stops the timer from restarting and the window from being
        // dimmed twice.
        if (!isShowing() && activity != null && !activity.isFinishing()) {
            setWindowAlpha(0.5f);
            showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            update();
            countDownTimer.start();
        }
    }
}
