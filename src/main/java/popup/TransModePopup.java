/*
 * Shows a full-screen popup for choosing between a common translation mode, stored as an empty
 * string, and an academic mode, stored as a fixed non-empty string. popupType picks the variant:
 * type 1 is the web variant with two mutually exclusive checkboxes that decide whether the choice
 * is stored for the web page URL or the website URL, and any other value is the file variant,
 * which only reports the mode. show(mode) records the incoming mode as both the current and the
 * saved one and highlights its card; card taps change the current mode, and the Use button reports
 * it through TransModeListener. Every dismissal, whether from close, title, backdrop or Use, ends
 * in onPopupDismissed.
 */
package popup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.WebModeData;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.view.DrawableTextView;

import org.json.JSONException;
import org.json.JSONObject;

public final class TransModePopup {

   private final Activity activity;
   /**
    * 1 selects the web variant in both the constructor and the Use handler; every other value is
    * treated as the file variant.
    */
   private final int popupType;
   private final TransModeListener listener;

   private View rootView;

   private PopupWindow popupWindow;

   /**
    * The current choice: "" for common, the fixed academic string otherwise; show treats any
    * non-empty value as academic.
    */
   private String mode;

   /**
    * savedMode is set by show() and savedType stays at its initial value here, so "Use" skips
    * saving only when the choice is the shown mode with neither box checked.
    */
   private String savedMode;

   private String savedType;

   /**
    * Stored into WebModeData when the web page box is checked, and always sent as the "url" of the
    * tracking event.
    */
   private String webPageUrl;

   /**
    * Stored into WebModeData when the website box is checked.
    */
   private String websiteUrl;

   /**
    * Created on the first Use that is not skipped and then reused, so later Use clicks update the
    * same object.
    */
   private WebModeData webModeData;

   public TransModePopup(Activity activity, int popupType, TransModeListener listener) {
      this.activity = activity;
      this.popupType = popupType;
      this.listener = listener;

      // Empty and "-1" defaults keep the TextUtils comparisons in the Use handler meaningful even
      // before show is called.
      this.mode = "";
      this.savedMode = "";
      this.savedType = "-1";
      this.webPageUrl = "";
      this.websiteUrl = "";

      View rootView = LayoutInflater.from(activity).inflate(R.layout.file_trans_mode_select_popwindow, null);
      this.rootView = rootView;

      // Fills the window; the backdrop layout's own click handler provides tap-outside dismissal.
      this.popupWindow = new PopupWindow(this.rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      this.popupWindow.setOutsideTouchable(true);
      this.popupWindow.setBackgroundDrawable(new BitmapDrawable());
      this.popupWindow.setFocusable(true);

      ((ImageButton)this.rootView.findViewById(R.id.close)).setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
                    Tracker.onClick(view);
            onCloseClick();
         }

         private void onCloseClick() {
            TransModePopup.this.popupWindow.dismiss();
         }
      });

      ((TextView)this.rootView.findViewById(R.id.mode_title)).setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
                    Tracker.onClick(view);
            onTitleClick();
         }

         private void onTitleClick() {
            TransModePopup.this.popupWindow.dismiss();
         }
      });

      ((FrameLayout)this.rootView.findViewById(R.id.pop_window_layout)).setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
                    Tracker.onClick(view);
            onLayoutClick();
         }

         private void onLayoutClick() {
            TransModePopup.this.popupWindow.dismiss();
         }
      });

      // Fires for every dismissal path, including the Use button, so onPopupDismissed always
      // arrives after onModeSelected or onWebModeSelected.
      this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
         public void onDismiss() {
            onDismissed();
         }

         private void onDismissed() {
            TransModePopup.this.listener.onPopupDismissed();
         }
      });

      ((TextView)this.rootView.findViewById(R.id.use_bt)).setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
                    Tracker.onClick(view);
            onUseClick();
         }

         private void onUseClick() {
            if (TransModePopup.this.popupType == 1) {
               // Website checked gives "1", web page checked gives "0", neither gives "-1"; the
               // website box is tested first, though the checkbox handlers keep at most one
               // checked.
               String typeStr = "-1";
               if (((CheckBox)TransModePopup.this.rootView.findViewById(R.id.website_check)).isChecked()) {
                  typeStr = "1";
               } else if (((CheckBox)TransModePopup.this.rootView.findViewById(R.id.web_page_check)).isChecked()) {
                  typeStr = "0";
               }

               // Example: shown with "" and no box checked, Use compares "" with "" and "-1" with
               // "-1" and just closes, with no save and no callback. Checking the web page box
               // gives "0", so the same mode still goes on to be saved.
               if (TextUtils.equals(TransModePopup.this.savedMode, TransModePopup.this.mode) && TextUtils.equals(TransModePopup.this.savedType, typeStr)) {
                  TransModePopup.this.popupWindow.dismiss();
                  return;
               }

               // Created lazily so a popup closed without a real change never allocates one.
               if (TransModePopup.this.webModeData == null) {
                  TransModePopup.this.webModeData = new WebModeData();
               }

               WebModeData webModeData = TransModePopup.this.webModeData;
               if (webModeData != null) {
                  webModeData.setMode(TransModePopup.this.mode);
               }

               webModeData = TransModePopup.this.webModeData;
               if (webModeData != null) {
                  webModeData.setType(typeStr);
               }

               // Mode and type are set on the object before this branch, so the saved record
               // carries mode, type and the chosen URL together.
               if (((CheckBox)TransModePopup.this.rootView.findViewById(R.id.website_check)).isChecked()) {
                  webModeData = TransModePopup.this.webModeData;
                  if (webModeData != null) {
                     webModeData.setUrl(TransModePopup.this.websiteUrl);
                  }

                  webModeData = TransModePopup.this.webModeData;
                  if (webModeData != null) {
                     webModeData.save();
                  }
               } else if (((CheckBox)TransModePopup.this.rootView.findViewById(R.id.web_page_check)).isChecked()) {
                  webModeData = TransModePopup.this.webModeData;
                  if (webModeData != null) {
                     webModeData.setUrl(TransModePopup.this.webPageUrl);
                  }

                  webModeData = TransModePopup.this.webModeData;
                  if (webModeData != null) {
                     webModeData.save();
                  }
               } else {
                  webModeData = TransModePopup.this.webModeData;
                  if (webModeData != null) {
                     webModeData.delete();
                  }
               }

               // The listener receives the data object whether it was saved or deleted.
               TransModePopup.this.listener.onWebModeSelected(TransModePopup.this.mode, TransModePopup.this.webModeData);
               TransModePopup.this.popupWindow.dismiss();
               try {
                  // The event carries webPageUrl whichever box was chosen, and names the model
                  // only by whether mode is empty.
                  JSONObject eventParams = new JSONObject();
                  eventParams.put("url", TransModePopup.this.webPageUrl);
                  if (TextUtils.isEmpty(TransModePopup.this.mode)) {
                     eventParams.put("name", "general_model");
                  } else {
                     eventParams.put("name", "academic_model");
                  }

                  DataTrackingUtil.trackEventObject("web_trans_model", eventParams);
               } catch (JSONException e) {
                  throw new RuntimeException(e);
               }
            } else {
               // The file variant has no skip check, so it reports the mode even when it is
               // unchanged.
               TransModePopup.this.listener.onModeSelected(TransModePopup.this.mode);
               TransModePopup.this.popupWindow.dismiss();
            }

         }
      });

      this.rootView.findViewById(R.id.common_mode_view).setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
                    Tracker.onClick(view);
            onCommonModeClick();
         }

         private void onCommonModeClick() {
            // Only the in-memory choice and highlight change; nothing is reported until Use is
            // clicked.
            TransModePopup.this.mode = "";
            TransModePopup.this.selectCommonMode();
         }
      });

      this.rootView.findViewById(R.id.academic_mode_view).setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
                    Tracker.onClick(view);
            onAcademicModeClick();
         }

         private void onAcademicModeClick() {
            // Any non-empty mode counts as academic elsewhere, so this exact string matters only
            // to whoever receives it.
            TransModePopup.this.mode = "model_deep:v3l";
            TransModePopup.this.selectAcademicMode();
         }
      });
      // The slide animation, web-specific descriptions and the checkbox group apply only to the
      // web variant.
      if (popupType == 1) {
         this.popupWindow.setAnimationStyle(R.style.popup_anim);
         ((TextView)this.rootView.findViewById(R.id.common_mode_des)).setText(R.string.apply_general_web_pages);
         ((TextView)this.rootView.findViewById(R.id.academic_mode_des)).setText(R.string.applicable_academic_web_pages);
         // A string resource that reads "0" selects the day-styled label texts; any other value
         // selects the night-styled ones.
         if (TextUtils.equals(activity.getString(R.string.dark_mode_judge), "0")) {
            ((TextView)this.rootView.findViewById(R.id.web_page_check_tv)).setText(Html.fromHtml(activity.getString(R.string.trans_mode_webpage_check_tv_day)));
            ((TextView)this.rootView.findViewById(R.id.website_check_tv)).setText(Html.fromHtml(activity.getString(R.string.trans_mode_website_check_tv_day)));
         } else {
            ((TextView)this.rootView.findViewById(R.id.web_page_check_tv)).setText(Html.fromHtml(activity.getString(R.string.trans_mode_webpage_check_tv_night)));
            ((TextView)this.rootView.findViewById(R.id.website_check_tv)).setText(Html.fromHtml(activity.getString(R.string.trans_mode_website_check_tv_night)));
         }

         ((Group)this.rootView.findViewById(R.id.web_check_group)).setVisibility(View.VISIBLE);
         ((TextView)this.rootView.findViewById(R.id.web_page_check_tv)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                    Tracker.onClick(view);
               onWebPageCheckTextClick();
            }

            // Tapping the label toggles the box itself; setChecked does not fire the box's own
            // click listener, so exclusion with the other box is applied here directly.
            private void onWebPageCheckTextClick() {
               if (((CheckBox)TransModePopup.this.rootView.findViewById(R.id.web_page_check)).isChecked()) {
                  ((CheckBox)TransModePopup.this.rootView.findViewById(R.id.web_page_check)).setChecked(false);
               } else {
                  ((CheckBox)TransModePopup.this.rootView.findViewById(R.id.web_page_check)).setChecked(true);
                  TransModePopup.this.uncheckWebsiteIfBothChecked();
               }
            }
         });
         ((TextView)this.rootView.findViewById(R.id.website_check_tv)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                    Tracker.onClick(view);
               onWebsiteCheckTextClick();
            }

            private void onWebsiteCheckTextClick() {
               if (((CheckBox)TransModePopup.this.rootView.findViewById(R.id.website_check)).isChecked()) {
                  ((CheckBox)TransModePopup.this.rootView.findViewById(R.id.website_check)).setChecked(false);
               } else {
                  ((CheckBox)TransModePopup.this.rootView.findViewById(R.id.website_check)).setChecked(true);
                  TransModePopup.this.uncheckWebPageIfBothChecked();
               }
            }
         });
         ((CheckBox)this.rootView.findViewById(R.id.web_page_check)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                    Tracker.onClick(view);
               onWebPageCheckClick();
            }

            // By the time a CheckBox's onClick runs its checked state has already flipped, so a
            // newly checked web page box clears the website box.
            private void onWebPageCheckClick() {
               TransModePopup.this.uncheckWebsiteIfBothChecked();
            }
         });
         ((CheckBox)this.rootView.findViewById(R.id.website_check)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                    Tracker.onClick(view);
               onWebsiteCheckClick();
            }

            // Mirror of the web page handler: a newly checked website box clears the web page box.
            private void onWebsiteCheckClick() {
               TransModePopup.this.uncheckWebPageIfBothChecked();
            }
         });
      } else {
         ((TextView)this.rootView.findViewById(R.id.common_mode_des)).setText(R.string.file_trans_mode_general_des);
         ((TextView)this.rootView.findViewById(R.id.academic_mode_des)).setText(R.string.file_trans_mode_academic_des);
      }

   }

   /**
    * Abstract class rather than interface so that file-variant callers need not override
    * onWebModeSelected.
    */
   public abstract static class TransModeListener {
      // Called whenever the popup window is dismissed.
      public abstract void onPopupDismissed();

      // Called by the file variant (popup type other than 1) when a mode is applied.
      public abstract void onModeSelected(String mode);

      // Called by the web variant (popup type 1) when a mode is applied; does nothing by default.
      public void onWebModeSelected(String transMode, WebModeData webModeData) {
      }
   }

   /**
    * Resets savedMode on each show but leaves the checkboxes as they were, so a box checked before
    * a dismissal is still checked on the next show. A null mode counts as empty and selects
    * common.
    */
   public final void show(String mode) {
      try {
         this.mode = mode;
         this.savedMode = mode;
         if (TextUtils.isEmpty(mode)) {
            this.selectCommonMode();
         } else {
            this.selectAcademicMode();
         }
      } catch (Exception ignored) {
      }

      // Shown even if the highlight step threw, since that failure is caught above.
      this.popupWindow.showAtLocation(this.activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
   }

   /**
    * Highlights the common card in green and greys the academic one; selectAcademicMode is its
    * exact mirror, so a style change in one must be made in both.
    */
   private final void selectCommonMode() {
      this.rootView.findViewById(R.id.common_mode_view).setBackgroundResource(R.drawable.green_outline_lightgreen_r4_bt);
      ((DrawableTextView)this.rootView.findViewById(R.id.common_mode_title)).setTextColor(Color.parseColor("#00BD58"));
      ((DrawableTextView)this.rootView.findViewById(R.id.common_mode_title)).setLeftDrawable(R.drawable.trans_mode_common_enable);
      this.rootView.findViewById(R.id.academic_mode_view).setBackgroundResource(R.drawable.web_grayf5_bt_bg_r4);
      ((DrawableTextView)this.rootView.findViewById(R.id.academic_mode_title)).setTextColor(this.activity.getColor(R.color.web_list_item_tv_unselect));
      ((DrawableTextView)this.rootView.findViewById(R.id.academic_mode_title)).setLeftDrawable(R.drawable.trans_mode_academic_unenable);
   }

   private final void selectAcademicMode() {
      this.rootView.findViewById(R.id.academic_mode_view).setBackgroundResource(R.drawable.green_outline_lightgreen_r4_bt);
      ((DrawableTextView)this.rootView.findViewById(R.id.academic_mode_title)).setTextColor(Color.parseColor("#00BD58"));
      ((DrawableTextView)this.rootView.findViewById(R.id.academic_mode_title)).setLeftDrawable(R.drawable.trans_mode_academic_enable);
      this.rootView.findViewById(R.id.common_mode_view).setBackgroundResource(R.drawable.web_grayf5_bt_bg_r4);
      ((DrawableTextView)this.rootView.findViewById(R.id.common_mode_title)).setTextColor(this.activity.getColor(R.color.web_list_item_tv_unselect));
      ((DrawableTextView)this.rootView.findViewById(R.id.common_mode_title)).setLeftDrawable(R.drawable.trans_mode_common_unenable);
   }

   /**
    * When both boxes end up checked, the web page box wins, which keeps the box that was just
    * checked by the web page handlers.
    */
   private final void uncheckWebsiteIfBothChecked() {
      if (((CheckBox)this.rootView.findViewById(R.id.web_page_check)).isChecked() && ((CheckBox)this.rootView.findViewById(R.id.website_check)).isChecked()) {
         ((CheckBox)this.rootView.findViewById(R.id.website_check)).setChecked(false);
      }

   }

   /**
    * When both boxes end up checked, the website box wins, which keeps the box that was just
    * checked by the website handlers.
    */
   private final void uncheckWebPageIfBothChecked() {
      if (((CheckBox)this.rootView.findViewById(R.id.web_page_check)).isChecked() && ((CheckBox)this.rootView.findViewById(R.id.website_check)).isChecked()) {
         ((CheckBox)this.rootView.findViewById(R.id.web_page_check)).setChecked(false);
      }

   }
}
