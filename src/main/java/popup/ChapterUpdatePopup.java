/*
 * Shows a full-screen popup over the given activity that lists a web work's chapters under a title
 * giving their count, and reports the user's choice to a ChapterUpdateListener. All of the work
 * happens in the constructor: it inflates the layout, wires the buttons, attaches a
 * WebChapterAdapter to the list, shows the window centred on the decor view and only then fills in
 * the title. The right button leads to onUpdate, the close icon and the view button lead to
 * onContinue, and tapping the title dismisses with no callback. Any exception raised during setup
 * is printed and swallowed, so the popup can appear only partly wired.
 */
package popup;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public final class ChapterUpdatePopup {
    private final Activity activity;
    private final WebWorkBean webWorkBean;
    private final ChapterUpdateListener listener;
    private PopupWindow popupWindow;
    private Activity context;
    private final View contentView;
    private WebChapterAdapter adapter;
    private DrawableTextView titleView;
    private ImageView closeIcon;
    private TextView rightButton;
    private TextView viewButton;
    private RecyclerView chapterList;

    /**
     * Each callback fires from a click handler together with a dismiss of the popup; the close
     * icon dismisses first and then calls onContinue, while the view and right buttons call back
     * first and dismiss after.
     */
    public interface ChapterUpdateListener {
        /** Called when the right button is tapped. */
        void onUpdate();

        /** Called when the close icon or the view button is tapped. */
        void onContinue();
    }

    public ChapterUpdatePopup(Activity activity, WebWorkBean webWorkBean, ChapterUpdateListener listener) {
        this.activity = activity;
        this.webWorkBean = webWorkBean;
        this.listener = listener;
        context = activity;
        popupWindow = new PopupWindow(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Inflation sits outside the try block, so a failure here propagates to the caller instead
        // of being printed.
        contentView = LayoutInflater.from(context)
                .inflate(R.layout.web_download_chapter_update_popwindow, null);
        try {
            popupWindow.setOutsideTouchable(true);  //设置点击屏幕其它地方弹出框消失
            popupWindow.setAnimationStyle(R.style.popup_anim);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setContentView(contentView);
            titleView = contentView.findViewById(R.id.offline_clipboard_success_title);
            if (titleView != null) {
                // Dismisses without notifying the listener, unlike the close icon and the two
                // buttons.
                titleView.setOnClickListener(view -> {
                    Tracker.onClick(view);
                    popupWindow.dismiss();
                });
            }
            closeIcon = contentView.findViewById(R.id.close);
            if (closeIcon != null) {
                closeIcon.setOnClickListener(view -> {
                    Tracker.onClick(view);
                    popupWindow.dismiss();
                    listener.onContinue();
                });
            }
            rightButton = contentView.findViewById(R.id.right_bt);
            if (rightButton != null) {
                rightButton.setOnClickListener(view -> {
                    Tracker.onClick(view);
                    listener.onUpdate();
                    popupWindow.dismiss();
                });
            }
            viewButton = contentView.findViewById(R.id.offline_clipboard_view);
            if (viewButton != null) {
                viewButton.setOnClickListener(view -> {
                    Tracker.onClick(view);
                    listener.onContinue();
                    popupWindow.dismiss();
                });
            }
            this.chapterList = contentView.findViewById(R.id.web_download_chapter_list);
            if (chapterList != null) {
                chapterList.setLayoutManager(new LinearLayoutManager(activity));
            }
            // The adapter is built even when the list view is missing from the layout; it is
            // attached only if the list exists.
            adapter = new WebChapterAdapter(activity, webWorkBean, false);
            if (chapterList != null) {
                chapterList.setAdapter(adapter);
            }
            popupWindow.showAtLocation(
                    activity.getWindow().getDecorView(),
                    Gravity.CENTER,
                    0,
                    0);
            // Runs after showAtLocation, so the title is filled in while the window is already on
            // screen; if showing throws, the title stays unset.
            setTitleText();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats the offline_clipboard_update string with the chapter count as text (three chapters
     * puts "3" into the placeholder), then parses the result as HTML so markup in the resource
     * renders as styled text. A null chapter list throws on size(), and the constructor's catch
     * absorbs it.
     */
    private void setTitleText() {
        int updateCount = webWorkBean.getChapters().size();
        TextView tv = titleView;
        if (tv != null) {
            String html = String.format(
                    activity.getString(R.string.offline_clipboard_update),
                    String.valueOf(updateCount));
            tv.setText(Html.fromHtml(html));
        }
    }
}
