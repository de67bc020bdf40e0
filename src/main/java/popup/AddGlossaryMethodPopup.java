/*
 * Shows a small dropdown menu offering two ways to add a glossary: importing a share code or
 * importing a file. The constructor builds the window and wires both options, and showBelow places
 * it under an anchor view. Each option starts its own screen for a result, plays a slide-up
 * transition, dismisses the menu and logs a tracking event.
 */
package popup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.AddGlossaryActivity;
import com.evvabex.activity.activity.AddGlossaryCodeActivity;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.DensityUtils;

public final class AddGlossaryMethodPopup {
    private PopupWindow popupWindow;
    private View contentView;
    private Activity activity;

    public AddGlossaryMethodPopup(Activity activity) {
        this.activity = activity;
        contentView = LayoutInflater.from(activity).inflate(R.layout.add_glossary_method_window, null);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.popup_anim);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        contentView.findViewById(R.id.add_code).setOnClickListener(v -> {
            Tracker.onClick(v);
            Intent intent = new Intent(activity, AddGlossaryCodeActivity.class);
            // Request code 300 marks the share-code flow, so the activity's onActivityResult can
            // tell its result apart from the file flow, which uses 400.
            activity.startActivityForResult(intent, 300);
            activity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fake_anim);
            popupWindow.dismiss();
            DataTrackingUtil.trackSimpleEvent("click_import_share_code_glossary");
        });
        contentView.findViewById(R.id.add_file).setOnClickListener(v -> {
            Tracker.onClick(v);
            Intent intent = new Intent(activity, AddGlossaryActivity.class);
            intent.putExtra("type", "file");
            activity.startActivityForResult(intent, 400);
            activity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fake_anim);
            popupWindow.dismiss();
            DataTrackingUtil.trackSimpleEvent("click_import_file_glossary");
        });
    }

    public void showBelow(View anchor) {
        // The offsets place the menu 42 dp left of the anchor's left edge and 6 dp below its
        // bottom, converted to pixels for the activity's screen density.
        popupWindow.showAsDropDown(anchor, DensityUtils.dpToPx(activity, -42.0F), DensityUtils.dpToPx(activity, 6.0F));
    }


}
