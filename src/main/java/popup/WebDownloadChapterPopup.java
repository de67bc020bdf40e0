/*
 * Shows a full-screen result dialog that reports how many chapters of a web work were saved
 * offline, with the chapters listed below. The constructor wires the buttons, fills the list
 * through WebChapterAdapter, shows the window and then calls updateStatus. updateStatus counts the
 * successful chapters and sets the title, icon, button labels and the retryable flag. Button taps
 * report back through ChapterDownloadListener, and the meaning of the right-hand button depends on
 * retryable.
 */
package popup;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.WebWorkBean;
import com.evvabex.activity.view.DrawableTextView;

import app.adapter.WebChapterAdapter;

public final class WebDownloadChapterPopup {
    private PopupWindow popupWindow;
    private RecyclerView chapterList;
    private View contentView;
    private WebChapterAdapter chapterAdapter;
    private DrawableTextView titleText;
    private ImageView closeButton;
    private TextView retryButton;
    private TextView confirmButton;
    private Activity activity;
    private WebWorkBean workBean;
    /**
     * True when at least one chapter failed, which makes the right button call onRetry instead of
     * onContinue. Only updateStatus sets it.
     */
    private boolean retryable;
    private ChapterDownloadListener listener;
    private TextView viewOfflineButton;

    public interface ChapterDownloadListener {
        void onRetry();
        void onViewOffline();
        void onContinue();
    }

    public WebDownloadChapterPopup(Activity activity, WebWorkBean webWorkBean, ChapterDownloadListener listener) {
        this.activity = activity;
        this.workBean = webWorkBean;
        this.listener = listener;
        popupWindow = new PopupWindow(WindowManager.LayoutParams.MATCH_PARENT
                , WindowManager.LayoutParams.MATCH_PARENT);
        contentView = LayoutInflater.from(activity).inflate(R.layout.web_download_chapter_popwindow, null);
        try {
            popupWindow.setOutsideTouchable(true);
            popupWindow.setAnimationStyle(R.style.popup_anim);

            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setContentView(contentView);
            // Every view lookup is null-checked, so the layout may omit any of these controls and
            // the rest still work.
            titleText = contentView.findViewById(R.id.offline_clipboard_success_title);
            if (titleText != null) {
                // Tapping the title dismisses the window without any listener callback.
                titleText.setOnClickListener(v -> {
                    Tracker.onClick(v);
                    popupWindow.dismiss();
                });
            }

            closeButton = contentView.findViewById(R.id.close);
            if (closeButton != null) {
                closeButton.setOnClickListener(v -> {
                    Tracker.onClick(v);
                    popupWindow.dismiss();
                    // Close dismisses first and then continues, whereas the left button continues
                    // before dismissing.
                    listener.onContinue();
                });
            }

            retryButton = contentView.findViewById(R.id.right_bt);
            if (retryButton != null) {
                retryButton.setOnClickListener(v -> {
                    Tracker.onClick(v);
                    // Example: with 3 of 5 chapters saved, retryable is true, so this button reads
                    // retry and calls onRetry. With 5 of 5, it is false, so the button is labelled
                    // confirm and calls onContinue.
                    if(retryable) {
                        listener.onRetry();
                    }
                    else{
                        listener.onContinue();
                    }
                    popupWindow.dismiss();
                });
            }

            confirmButton = contentView.findViewById(R.id.left_bt);
            if (confirmButton != null) {
                confirmButton.setOnClickListener(v -> {
                    Tracker.onClick(v);
                    listener.onContinue();
                    popupWindow.dismiss();
                });
            }

            viewOfflineButton =  contentView.findViewById(R.id.offline_clipboard_view);
            if (viewOfflineButton != null) {
                viewOfflineButton.setOnClickListener(v -> {
                    Tracker.onClick(v);
                    listener.onViewOffline();
                    popupWindow.dismiss();
                });
            }
            chapterList = contentView.findViewById(R.id.web_download_chapter_list);
            if(chapterList != null) {
                chapterList.setLayoutManager(new LinearLayoutManager(activity));
            }
            chapterAdapter = new WebChapterAdapter(activity, webWorkBean, true);
            if(chapterList != null) {
                chapterList.setAdapter(chapterAdapter);
            }
            // The window is shown before updateStatus runs, so the texts and icons update on a
            // visible dialog. Any exception before this point skips updateStatus and leaves the
            // layout's default texts.
            popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            updateStatus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the chapters whose getSuccessOffline is true and picks one of three states. With no
     * successes, the dialog shows the failure text with count and total, the fail icon and both
     * buttons; a work with zero chapters also lands here, since count 0 is tested first. With
     * every chapter saved, it shows the all-success text with title and count, keeps the success
     * icon, hides the left button and relabels the right one as confirm. Anything in between shows
     * the partial text and icon with both buttons.
     */
    private void updateStatus() {
        String title = workBean.getTitle();
        int total = workBean.getChapters().size();
        int count = 0;
        if(workBean != null) {
            for(int i = 0; i < workBean.getChapters().size(); i++) {
                if(workBean.getChapters().get(i).getSuccessOffline()) {
                    count++;
                }
            }
        }
        if(titleText!= null) {
            // The success icon is the default. The fail and partial branches replace it, so only
            // the all-success case keeps it.
            titleText.setTopDrawable(R.drawable.offline_clipboard_success_icon);
        }
        if(count == 0) {
            if(titleText != null) {
                String text = String.format(activity.getString(R.string.offline_clipboard_fail), String.valueOf(count), String.valueOf(total));
                // The formatted string is parsed as HTML, so any markup in the resource is
                // rendered rather than shown literally.
                titleText.setText(Html.fromHtml(text));
            }
            retryable = true;
            if(titleText!= null) {
                titleText.setTopDrawable(R.drawable.offline_clipboard_fail_icon);
            }
            if (retryButton != null) {
                retryButton.setVisibility(View.VISIBLE);
            }
            if (confirmButton != null) {
                confirmButton.setVisibility(View.VISIBLE);
            }
            if (confirmButton != null) {
                confirmButton.setText(activity.getString(R.string.offline_clipboard_confirm));
            }

            if (retryButton != null) {
                retryButton.setText(activity.getString(R.string.offline_clipboard_retry));
            }
        }
        else if(count == total) {
            if(titleText != null) {
                String text = String.format(activity.getString(R.string.offline_clipboard_all_success), title, String.valueOf(count));
                titleText.setText(Html.fromHtml(text));
            }
            retryable = false;
            if (retryButton != null) {
                retryButton.setVisibility(View.VISIBLE);
            }
            if (confirmButton != null) {
                // With every chapter saved there is nothing to retry, so only the right button
                // remains, and it continues.
                confirmButton.setVisibility(View.GONE);
            }
            if (retryButton != null) {
                retryButton.setText(activity.getString(R.string.offline_clipboard_confirm));
            }
        }
        else {
            if(titleText!= null) {
                titleText.setTopDrawable(R.drawable.offline_clipboard_part_success_icon);
            }
            if(titleText != null) {
                String text = String.format(activity.getString(R.string.offline_clipboard_success), title, String.valueOf(count), String.valueOf(total));
                titleText.setText(Html.fromHtml(text));
            }
            retryable = true;
            if (retryButton != null) {
                retryButton.setVisibility(View.VISIBLE);
            }
            if (confirmButton != null) {
                confirmButton.setVisibility(View.VISIBLE);
            }
            if (confirmButton != null) {
                confirmButton.setText(activity.getString(R.string.offline_clipboard_confirm));
            }
            if (retryButton != null) {
                retryButton.setText(activity.getString(R.string.offline_clipboard_retry));
            }
        }
    }


}
