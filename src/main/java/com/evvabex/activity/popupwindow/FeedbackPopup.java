/*
 * Shows a single-button popup that sends the user to feedback, with a follow-up confirmation
 * dialog. showContent shows the popup, sets its title and tips, and stores the text for the
 * dialog. onInit wires the close button, the action button and the dismiss listener. Tapping the
 * action button builds a FeedbackDialog from the stored text. Confirming it closes the dialog,
 * opens customer service through AppUtils, resets the session through CacheCleaner and closes the
 * popup.
 */
package com.evvabex.activity.popupwindow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.utils.AppUtils;
import com.evvabex.activity.utils.CacheCleaner;

import kotlin.jvm.internal.Ref.ObjectRef;

public final class FeedbackPopup extends BasePopup {

  private final Activity activity;

  /**
   * Written only by showContent and read when the feedback dialog is built, so it is null if the
   * action button is tapped before showContent runs.
   */
  private String dialogContent;

  public FeedbackPopup(Activity activity) {
    super(activity, R.layout.card_pop_window_single_button);
    this.activity = activity;
  }

  private static final void onCloseClick(FeedbackPopup feedbackPopup,  View view) {
    Tracker.onClick(view);

    feedbackPopup.getPopupWindow().dismiss();
  }

  private static final void onFeedbackClick(FeedbackPopup feedbackPopup,  View view) {
    Tracker.onClick(view);

    // Holds the dialog so the listener below can reach it once it is created
    ObjectRef holder = new ObjectRef();
    // The listener is created before the dialog exists, so both callbacks reach the dialog through
    // holder, which is filled right after this call returns.
    Dialog dialog = FeedbackDialog.Companion.createFeedbackDialog(feedbackPopup.activity, null, feedbackPopup.dialogContent, new FeedbackDialog.DialogActionListener() {
      @Override
      public void onPositiveClick() {
        if (holder.element != null) {
          AlertDialog alertDialog = (AlertDialog) holder.element;
          if (alertDialog != null) {
            alertDialog.dismiss();
          }

          // The dialog is dismissed first, then customer service opens, the session resets and the
          // popup closes.
          AppUtils.openWechatCustomerService(feedbackPopup.getActivity());
          CacheCleaner.SessionResetter.reset();
          feedbackPopup.getPopupWindow().dismiss();
        }
      }

      @Override
      public void onNegativeClick() {
        if (holder.element != null) {
          AlertDialog alertDialog = (AlertDialog) holder.element;
          if (alertDialog != null) {
            alertDialog.dismiss();
          }
        }
      }
    });
    holder.element = dialog;
    // A transparent window background lets only the dialog layout's own drawing show.
    Window window = dialog.getWindow();
    window.setBackgroundDrawableResource(R.color.transparant);
    ((AlertDialog) holder.element).show();
  }

  private static final void onDismissed(FeedbackPopup feedbackPopup) {
    feedbackPopup.getPopupWindow().dismiss();
  }

  /**
   * The tip line, close button, button label and second tip are all set here because the popup
   * uses a shared single-button card layout.
   */
  @Override
  protected void onInit() {
    ((TextView)this.getContentView().findViewById(R.id.tips_tv1)).setVisibility(View.VISIBLE);
    ((ImageView)this.getContentView().findViewById(R.id.close_bt)).setVisibility(View.VISIBLE);


    ((ImageView)this.getContentView().findViewById(R.id.close_bt)).setOnClickListener((view) -> {
      onCloseClick(this, view);
    });
    ((TextView)this.getContentView().findViewById(R.id.action_bt)).setText(R.string.go_feedback);

    ((TextView)this.getContentView().findViewById(R.id.action_bt)).setOnClickListener((view) -> {
      onFeedbackClick(this, view);
    });

    ((TextView)this.getContentView().findViewById(R.id.tips_tv2)).setText(R.string.save_screenshot_feedback);
    ((TextView)this.getContentView().findViewById(R.id.tips_tv2)).setVisibility(View.VISIBLE);
    this.getPopupWindow().setOnDismissListener(() -> {
      onDismissed(this);
    });
  }

  public final Activity getActivity() {
    return this.activity;
  }

  /**
   * super.show() runs before the texts are set, and content is not displayed here, only kept for
   * the feedback dialog.
   */
  public final void showContent(String title, String tips, String content) {
    super.show();
    ((TextView)this.getContentView().findViewById(R.id.title_tv)).setText(title);
    ((TextView)this.getContentView().findViewById(R.id.tips_tv1)).setText(tips);
    this.dialogContent = content;
  }
}
