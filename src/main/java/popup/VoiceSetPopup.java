/*
 * Shows a full-screen, single-choice list of VoiceSetModel items with a title and a confirm
 * button, and reports the chosen index through a Function1 listener. show dims the activity,
 * replaces the model list and adapter, and wires item clicks to selectItem, which marks only the
 * clicked row as selected. Confirm finds the first selected row, invokes the listener with its
 * index if there is one, then dismisses. Both dismissPopup and the dismiss listener restore full
 * window opacity.
 */
package popup;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.VoiceSetModel;
import com.evvabex.activity.utils.KeyboardUtils2;

import app.adapter.VoiceSetAdapter;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class VoiceSetPopup {
    private final Activity activity;
    private final View contentView;
    private PopupWindow popupWindow;
    private TextView titleView;
    private TextView confirmView;
    private RecyclerView recyclerView;
    /**
     * The list passed to the latest show; selectItem and onConfirmClick read and change these same
     * models, so selection state lives in the caller's list.
     */
    private List mModels;
    /**
     * Receives the confirmed index as an Integer; while unset, confirm only closes the popup.
     */
    private Function1 listener;
    private VoiceSetAdapter adapter;

    public VoiceSetPopup(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;

        // These start empty and unattached; the recycler only gets an adapter when show runs.
        this.mModels = new ArrayList();
        this.adapter = new VoiceSetAdapter(activity, mModels);

        View view = LayoutInflater.from(activity).inflate(R.layout.voice_set_select_popwindow, null);
        Intrinsics.checkNotNullExpressionValue(view, "inflate(...)");
        this.contentView = view;
        // The popup covers the whole window.
        popupWindow = new PopupWindow(this.contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new android.graphics.drawable.BitmapDrawable());
        popupWindow.setFocusable(true);
        // Also restores opacity when the popup closes by outside touch or back, paths that skip
        // dismissPopup.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                KeyboardUtils2.setWindowAlpha(VoiceSetPopup.this.activity, 1.0f);
            }
        });
        titleView = this.contentView.findViewById(R.id.select_title);
        confirmView = this.contentView.findViewById(R.id.select_confirm);
        recyclerView = this.contentView.findViewById(R.id.select_recycler);
        bindListeners();
    }

    private static final void onConfirmClick(VoiceSetPopup popup, View view) {
        Tracker.onClick(view);
        // Report the first selected item, if any
        int index = -1;
        List models = popup.mModels;
        int inlineCount = models.size();
        int pos = 0;
        while (pos < inlineCount) {
            Object element = models.get(pos);
            if (!((VoiceSetModel) element).getSelected()) {
                pos++;
            } else {
                index = pos;
                break;
            }
        }
        // With selections [false, true, true] the loop stops at index 1. With no selected row the
        // index stays -1 and the listener is skipped, but the popup still closes.
        if (index != -1) {
            Function1 consumer = popup.listener;
            if (consumer != null) {
                consumer.invoke(index);
            }
        }
        popup.dismissPopup();
    }

    /**
     * Sets selected to true only at index and false everywhere else, then redraws every row.
     * Example: with three rows, clicking row 2 gives [false, false, true]. An index outside the
     * list clears every selection. It returns Unit because it backs a Function1 item-click
     * callback.
     */
    private static final Unit selectItem(List list, VoiceSetPopup popup, int index) {
        int pos = 0;
        for (int i = list.size(); pos < i; pos++) {
            if (pos == index) {
                ((VoiceSetModel) list.get(pos)).setSelected(true);
            } else {
                ((VoiceSetModel) list.get(pos)).setSelected(false);
            }
        }
        popup.adapter.notifyDataSetChanged();
        return Unit.INSTANCE;
    }

    private final void bindListeners() {
        View confirm = this.confirmView;
        if (confirm != null) {
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onConfirmClick(VoiceSetPopup.this, v);
                }
            });
        }
    }

    /**
     * Restores opacity before dismissing; the dismiss listener then sets the same value again.
     */
    public final void dismissPopup() {
        KeyboardUtils2.setWindowAlpha(activity, 1.0f);
        popupWindow.dismiss();
    }

    public final void setListener(Function1 listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listener = listener;
    }

    /**
     * Each call replaces the model list and builds a fresh adapter, so the recycler shows
     * contentList. The click handler captures contentList, the same list now stored in mModels, so
     * clicks and confirm see the same selection. The window is shown before the title and list are
     * bound.
     */
    public final void show(String title, List contentList) {
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(contentList, "contentList");
        try {
            KeyboardUtils2.setWindowAlpha(activity, 0.5f);
            KeyboardUtils2.hideKeyboard(activity);
            popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            TextView textView = this.titleView;
            if (textView != null) {
                textView.setText(title);
            }
            this.mModels = contentList;
            this.adapter = new VoiceSetAdapter(activity, contentList);
            if (this.recyclerView != null) {
                this.recyclerView.setAdapter(adapter);
            }
            if (this.recyclerView != null) {
                this.recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            }
            this.adapter.setItemClickListener(new Function1() {
                @Override
                public Object invoke(Object index) {
                    return VoiceSetPopup.selectItem(contentList, VoiceSetPopup.this, ((Integer) index).intValue());
                }
            });
        } catch (Exception e) {
        }
    }
}
