/*
 * Builds AlertDialogs from inflated layouts and routes their button and content-text clicks to a
 * three-method click listener. The static createAlertDialog passes straight through to the shared
 * DialogBuilder, which also offers a titled variant and a single-button tips variant. Each builder
 * method hides the content view when the string is empty, renders the content as HTML, and logs
 * each click through Tracker before calling the listener. The dialogs are returned created but not
 * shown, and no click handler here dismisses them.
 */
package popup;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;

public abstract class DialogHelper2 {
   /**
    * The single shared builder instance; DialogBuilder's constructor is private, so only this
    * outer class can create one.
    */
   public static final DialogHelper2.DialogBuilder factory = new DialogHelper2.DialogBuilder();

   /**
    * Shortcut for the plain dialog only; the titled and tips variants are reached through factory.
    */
   public static final AlertDialog createAlertDialog(Context context, String content, DialogHelper2.DialogClickListener clickListener) {
      return factory.createAlertDialog(context, content, clickListener);
   }

   public static final class DialogBuilder {
      private DialogBuilder() {
      }

      public final AlertDialog createAlertDialog(Context context, String content, DialogHelper2.DialogClickListener clickListener) {
         android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
         // Inflated with no parent because the AlertDialog, not a ViewGroup here, becomes the
         // owner of the view through setView.
         View layout = LayoutInflater.from(context).inflate(R.layout.alert_dialog_layout, (ViewGroup)null);
         builder.setView(layout);
         TextView contentTxt = (TextView)layout.findViewById(R.id.dialog_content);
         Button negativeBt = (Button)layout.findViewById(R.id.negative_button);
         Button positiveBt = (Button)layout.findViewById(R.id.positive_button);
         // An empty content string collapses the text view so the buttons close up; a null content
         // would throw here before any view is set up.
         if (content.length() == 0) {
            contentTxt.setVisibility(View.GONE);
         } else {
            contentTxt.setVisibility(View.VISIBLE);
         }

         // Text is set even when the view is hidden; markup such as "<b>Note</b>" is shown as bold
         // "Note" rather than as raw tags.
         contentTxt.setText(Html.fromHtml(content));
         negativeBt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                    Tracker.onClick(view);
               // The listener is captured from the method parameter, so each dialog calls back the
               // listener it was built with.
               clickListener.onNegativeClick();
            }
         });
         positiveBt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                    Tracker.onClick(view);
               clickListener.onPositiveClick();
            }
         });
         // The content text is clickable too, so callers receive onContentClick as a third action
         // besides the two buttons.
         contentTxt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                    Tracker.onClick(view);
               clickListener.onContentClick();
            }
         });
         // Only created; the caller must call show() to put it on screen.
         AlertDialog dialog = builder.create();
         return dialog;
      }

      /**
       * Same wiring as createAlertDialog plus a title; the title is set as plain text, while the
       * content still goes through HTML rendering.
       */
      public final AlertDialog createCustomDialog(Context context, String title, String content, DialogHelper2.DialogClickListener clickListener) {
         android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
         View customLayout = LayoutInflater.from(context).inflate(R.layout.custom_dialog_layout, (ViewGroup)null);
         builder.setView(customLayout);
         TextView titleTxt = (TextView)customLayout.findViewById(R.id.dialog_title);
         TextView contentTxt = (TextView)customLayout.findViewById(R.id.dialog_content);
         Button negativeButton = (Button)customLayout.findViewById(R.id.negative_button);
         Button positiveButton = (Button)customLayout.findViewById(R.id.positive_button);
         titleTxt.setText(title);
         if (content.length() == 0) {
            contentTxt.setVisibility(View.GONE);
         } else {
            contentTxt.setVisibility(View.VISIBLE);
         }

         contentTxt.setText(Html.fromHtml(content));
         negativeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                    Tracker.onClick(view);
               clickListener.onNegativeClick();
            }
         });
         positiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                    Tracker.onClick(view);
               clickListener.onPositiveClick();
            }
         });
         contentTxt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                    Tracker.onClick(view);
               clickListener.onContentClick();
            }
         });
         AlertDialog dialog = builder.create();
         return dialog;
      }

      /**
       * This layout has only a positive button, so dialogs from this method never call
       * onNegativeClick.
       */
      public final AlertDialog createTipsDialog(Context context, String title, String content, DialogHelper2.DialogClickListener clickListener) {
         android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
         View customLayout = LayoutInflater.from(context).inflate(R.layout.custom_tips_dialog_layout, (ViewGroup)null);
         builder.setView(customLayout);
         TextView titleTxt = (TextView)customLayout.findViewById(R.id.dialog_title);
         TextView contentTxt = (TextView)customLayout.findViewById(R.id.dialog_content);
         Button positiveButton = (Button)customLayout.findViewById(R.id.positive_button);
         titleTxt.setText(title);
         if (content.length() == 0) {
            contentTxt.setVisibility(View.GONE);
         } else {
            contentTxt.setVisibility(View.VISIBLE);
         }

         contentTxt.setText(Html.fromHtml(content));
         positiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                    Tracker.onClick(view);
               clickListener.onPositiveClick();
            }
         });
         contentTxt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                    Tracker.onClick(view);
               clickListener.onContentClick();
            }
         });
         AlertDialog dialog = builder.create();
         return dialog;
      }
   }

   /**
    * Callers must implement all three methods even for the tips dialog, where the negative
    * callback is never reached.
    */
   public interface DialogClickListener {
      void onNegativeClick();

      void onPositiveClick();

      void onContentClick();
   }
}
