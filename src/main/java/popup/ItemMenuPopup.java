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

/**
 * Custom PopUp Window For items in a list or other sources
 * Provides Multiple Options
 *
 */

public class ItemMenuPopup implements View.OnClickListener {

    /**
     * onEdit has an empty default because the edit row can be hidden; copy and delete must always
     * be handled.
     */
    public static abstract class ItemMenuListener {
        public abstract void onCopy();
        public void onEdit() {}
        public abstract void onDelete();
    }

    private View contentView;
    private PopupWindow popupWindow;
    private Context context;



    private ItemMenuListener listener = null;

    /**
     * Builds and shows the popup immediately. The window is focusable, so it takes input until it
     * is dismissed.
     */
    private void show(Context context, View anchorView, int permission, ItemMenuListener listener){
        this.context=context;
        this.listener= listener;
        contentView= LayoutInflater.from(context).inflate(R.layout.web_item_pop_window, null);
        popupWindow=new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);
        popupWindow.setAnimationStyle(R.style.popup_anim);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        contentView.findViewById(R.id.item_pop_copy).setOnClickListener(this);
        contentView.findViewById(R.id.item_pop_delete).setOnClickListener(this);
        // The edit row is shown and wired for any nonzero permission; with 2 the next block hides
        // edit and copy again, leaving only delete.
        if(permission!=0){
            View editView=contentView.findViewById(R.id.item_pop_edit);
            editView.setVisibility(View.VISIBLE);
            editView.setOnClickListener(this);
        }
        if (permission == 2){
            contentView.findViewById(R.id.item_pop_edit).setVisibility(View.GONE);
            contentView.findViewById(R.id.item_pop_copy).setVisibility(View.GONE);
        }

        int[] anchorLocation = new int[2];
        // Index 1 holds the anchor's on-screen top, which is used as the y position.
        anchorView.getLocationOnScreen(anchorLocation);

        // Show above the anchor, but never closer to the top than the popup's own height
        contentView.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);
        // Measured with UNSPECIFIED specs, so this is the content's natural height before any
        // screen limit.
        int measuredHeight = contentView.getMeasuredHeight();
        int popupY=anchorLocation[1]-measuredHeight;
        // Example: anchor top 150 with height 200 gives -50, which is raised to 200; a top of 300
        // also gives 100 and is raised to 200, so near the top the popup sits a full height down.
        if (popupY<measuredHeight){
            popupY=measuredHeight;
        }

        // With NO_GRAVITY, x 0 and y are screen coordinates, and the anchor view only supplies the
        // window token.
        popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY,0,popupY);
    }

    @Override
    public void onClick(View v) {
        Tracker.onClick(v);
        // listener is assigned in show before any click can happen, so it is non-null here unless
        // null was passed in.
        switch (v.getId()){
            case R.id.item_pop_copy:
                listener.onCopy();
                popupWindow.dismiss();
                break;
            case R.id.item_pop_edit:
                listener.onEdit();
                popupWindow.dismiss();
                break;
            case R.id.item_pop_delete:
                listener.onDelete();
                popupWindow.dismiss();
                break;
            default:
        }
    }

    /**
     * Default Constructor. No Permissions by default
     * @param context -the app context
     * @param anchorView - the uiView to be anchored to
     * @param listener - the menu listener object
     */
    public ItemMenuPopup(Context context,View anchorView, ItemMenuListener listener){
        show(context, anchorView,0,listener);
    }

    /**
     * Constructor With Permission Option Support
     * @param context - the app context
     * @param anchorView - the ui view to be anchored to
     * @param permission - 0 hides edit, any other value shows it, 2 shows only delete
     * @param listener - the menu listener object
     */
    public ItemMenuPopup(Context context,View anchorView, int permission, ItemMenuListener listener){
        show(context,anchorView,permission,listener);
    }
}
