/*
 * Shows a rename, export and delete menu beside a comic item, with each action enabled or dimmed
 * according to the comic's translation status. The constructor inflates the layout, looks up the
 * three action views, registers this object as their click listener, applies the status rules and
 * shows the popup, all in one step. A click forwards the matching action to the optional
 * ComicItemListener and then closes the window. Placement follows the same above-or-over and
 * right-align rules as the chat popup menu.
 */
package popup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.ComicTranslateResult;
import com.evvabex.activity.model.ComicTranslateStatus;
import com.evvabex.activity.utils.DensityUtils;
import com.evvabex.activity.view.DrawableTextView;

import kotlin.jvm.internal.Intrinsics;

public final class ComicItemPopup implements View.OnClickListener {
    private final Context context;
    private final PopupWindow popupWindow;
    private final View contentView;
    private final View itemContainer;
    private final DrawableTextView renameView;
    private final DrawableTextView exportView;
    private final DrawableTextView deleteView;
    private final ComicTranslateResult comic;
    /**
     * May be null. onClick then skips the callback but still dismisses the popup.
     */
    private final ComicItemListener listener;
    private int measuredWidth;
    private int measuredHeight;

    /**
     * Receives the chosen action. Each callback runs before the popup is dismissed.
     */
    public interface ComicItemListener {
        void onRename();

        void onExport();

        void onDelete();
    }

    /**
     * Every argument except listener is checked first, and a null one throws before any view is
     * built. Failures after the layout is inflated are printed and leave the popup unshown.
     */
    public ComicItemPopup(Context mContext, View parent, View view, ComicTranslateResult comic, ComicItemListener listener) {
        Intrinsics.checkNotNullParameter(mContext, "mContext");
        Intrinsics.checkNotNullParameter(parent, "parent");
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(comic, "comic");
        this.context = mContext;
        this.comic = comic;
        this.listener = listener;
        this.popupWindow = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.item_comic_pop_window, null);
        Intrinsics.checkNotNullExpressionValue(contentView, "inflate(...)");
        this.contentView = contentView;
        View itemContainer = this.contentView.findViewById(R.id.item_comic_pop_window);
        Intrinsics.checkNotNullExpressionValue(itemContainer, "findViewById(...)");
        this.itemContainer = itemContainer;
        View renameItem = this.contentView.findViewById(R.id.item_comic_rename);
        Intrinsics.checkNotNullExpressionValue(renameItem, "findViewById(...)");
        this.renameView = (DrawableTextView) renameItem;
        View exportItem = this.contentView.findViewById(R.id.item_comic_export);
        Intrinsics.checkNotNullExpressionValue(exportItem, "findViewById(...)");
        this.exportView = (DrawableTextView) exportItem;
        View deleteItem = this.contentView.findViewById(R.id.item_comic_delete);
        Intrinsics.checkNotNullExpressionValue(deleteItem, "findViewById(...)");
        this.deleteView = (DrawableTextView) deleteItem;
        this.popupWindow.setFocusable(true);
        this.popupWindow.setAnimationStyle(R.style.popup_anim);
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.setBackgroundDrawable(new BitmapDrawable());
        try {
            this.popupWindow.setContentView(this.contentView);
            // Listeners are set before the status rules run. setOnClickListener marks a view
            // clickable again, so calling it afterwards would undo the setClickable(false) calls
            // that disable actions.
            this.contentView.findViewById(R.id.item_comic_rename).setOnClickListener(this);
            this.contentView.findViewById(R.id.item_comic_export).setOnClickListener(this);
            this.contentView.findViewById(R.id.item_comic_delete).setOnClickListener(this);
            //根据状态，设置按钮的可用性
            ComicTranslateStatus(comic.getStatus());
            showAt(parent, view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the status string into an enum value. An unrecognised string (null from fromString)
     * returns without changes, so every action keeps its layout state. A disabled action gets
     * alpha 0.4 and stops receiving clicks.
     */
    private void ComicTranslateStatus(String status) {
        ComicTranslateStatus comicStatus = ComicTranslateStatus.Companion.fromString(status);
        if (comicStatus == null) {
            return;
        }
        switch (comicStatus) {
            // A translation that has not started yet allows no action.
            case INIT:
                deleteView.setAlpha(0.4f);
                deleteView.setClickable(false);
                exportView.setAlpha(0.4f);
                exportView.setClickable(false);
                renameView.setAlpha(0.4f);
                renameView.setClickable(false);
                break;
            // While processing, only rename stays usable.
            case PROCESSING:
                deleteView.setAlpha(0.4f);
                deleteView.setClickable(false);
                exportView.setAlpha(0.4f);
                exportView.setClickable(false);
                break;
            // Export needs a complete result, but rename and delete are still allowed.
            case PARTIALLY_COMPLETED:
                exportView.setAlpha(0.4f);
                exportView.setClickable(false);
                break;
            // Nothing is made unclickable here, so all three actions keep their layout state, and
            // export's alpha is set to 1.
            case COMPLETED:
                //可导出、可删除、可重命名
                exportView.setAlpha(1f);
                break;
            case FAILED:
                //可删除
                exportView.setAlpha(0.4f);
                exportView.setClickable(false);
                renameView.setAlpha(0.4f);
                renameView.setClickable(false);
                break;
            // An expired item disables all three actions, the same as INIT.
            case EXPIRED:
                deleteView.setAlpha(0.4f);
                deleteView.setClickable(false);
                exportView.setAlpha(0.4f);
                exportView.setClickable(false);
                renameView.setAlpha(0.4f);
                renameView.setClickable(false);
                break;
        }
    }

    /**
     * Works like the chat popup's placement, but measures with explicit UNSPECIFIED specs, so the
     * result is the content's natural size.
     */
    private void showAt(View parent, View view) {
        int[] location = new int[2];
        // 获取锚点View在屏幕上的左上角坐标位置
        view.getLocationOnScreen(location);
        // 计算contentView的高宽
        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        measuredWidth = contentView.getMeasuredWidth();
        measuredHeight = contentView.getMeasuredHeight();

        // Goes above the anchor only when the space above is at least the popup's height. For
        // example, anchor top 400 and height 150 give 250 ≥ 150, so y = 250. With anchor top 200,
        // 50 < 150, so y = 200 and the popup covers the anchor's top.
        int top = (location[1] - measuredHeight) >= measuredHeight ? location[1] - measuredHeight : location[1];
        // Narrower than the anchor means right-aligned plus 6 dp; otherwise it starts 6 dp left of
        // the anchor.
        if (measuredWidth < view.getWidth()) {
            popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY,
                    location[0] + view.getWidth() - measuredWidth + DensityUtils.dpToPx(context, 6.0f), top);
        } else {
            popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY,
                    location[0] - DensityUtils.dpToPx(context, 6.0f), top);
        }
    }

    public final void dismiss() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Only views that remained clickable reach here. The id picks the callback, and unknown ids
     * fall through to the dismiss.
     */
    @Override
    public void onClick(View v) {
        Tracker.onClick(v);
        Intrinsics.checkNotNullParameter(v, "v");
        switch (v.getId()) {
            case R.id.item_comic_delete: {
                if (listener != null) {
                    listener.onDelete();
                }
                break;
            }
            case R.id.item_comic_export: {
                if (listener != null) {
                    listener.onExport();
                }
                break;
            }
            case R.id.item_comic_rename: {
                if (listener != null) {
                    listener.onRename();
                }
                break;
            }
        }
        // Closes the popup after every click, whether or not a listener was given.
        popupWindow.dismiss();
    }
}
