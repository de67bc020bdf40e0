/*
 * Builds and shows a popup with a delete option inside the constructor, so creating the object is
 * what displays it. The popup is focusable and closes on an outside touch. Tapping delete closes
 * it first and then calls the listener's onDelete.
 */
package app.dialogue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.MyFile;

/**
 * Options for one document row, shown at the pressed row as soon as it is constructed; "delete"
 * hands the file back to the listener.
 */
public final class FileOptionsPopup {
    private final FileOptionsListener listener;
    private final PopupWindow popupWindow;

    public FileOptionsPopup(Context context, View parent, View anchor, MyFile myFile, FileOptionsListener listener) {
        this.listener = listener;
        View contentView = LayoutInflater.from(context).inflate(R.layout.file_options_popup, null);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        // On older Android versions a PopupWindow dismisses on an outside touch only when it has a
        // background, hence the empty drawable.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        contentView.findViewById(R.id.file_options_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                popupWindow.dismiss();
                FileOptionsPopup.this.listener.onDelete();
            }
        });
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        // Pinned to the top end of the parent window and moved down to the anchor's middle: an
        // anchor at y 400 with height 120 puts the popup's top at 460.
        popupWindow.showAtLocation(parent, Gravity.TOP | Gravity.END, 0, location[1] + anchor.getHeight() / 2);
    }

    public interface FileOptionsListener {
        void onDelete();
    }
}
