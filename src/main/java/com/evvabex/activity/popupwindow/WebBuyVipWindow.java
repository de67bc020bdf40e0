/*
 * Builds a full-screen popup shown during web translation that either sells a VIP product or, in
 * premium mode, offers an upgrade or a switch back to the standard model. The constructor wires
 * the buy and close buttons and creates the PopupWindow. It then either shows the premium scene or
 * picks the current VIP product, falling back to the previous one, fills the descriptions and
 * shows the popup. Buying opens PayPopup and an AutoRenewalResultPopupWindow. When that reports
 * back, a background thread reloads user info; if the user is now VIP, the window switches to a
 * success state on the UI thread and purchase events are logged.
 */
package com.evvabex.activity.popupwindow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.VIPCenterActivity;
import com.evvabex.activity.model.VIPProduct;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.DensityUtils;
import com.evvabex.activity.utils.Logger;
import com.evvabex.activity.utils.UserManager;

import app.core.AppInitializer;
import app.network.UserLoader;
import payment.PaymentManager;
import popup.PayPopup;

import org.json.JSONException;
import org.json.JSONObject;

public class WebBuyVipWindow {

  View contentView;
  PopupWindow popupWindow;
  Context context;

  /**
   * Set only in the two product branches of the constructor, so it stays null in premium mode and
   * when no product exists.
   */
  VIPProduct product;
  TextView descText;
  TextView descText2;
  View buyButton;

  /**
   * Returns true when showing is skipped because the activity is null or finishing, and false once
   * shown; every call in this class discards the result.
   */
  final boolean showPopup(Activity activity, View decorView) {
    if (activity == null || activity.isFinishing()) {
      return true;
    }

    popupWindow.showAtLocation(decorView, Gravity.CENTER, 0, 0);
    return false;
  }

  /**
   * Runs from the constructor after the payment listener is attached, so the listener set below
   * replaces it and the buy button opens the VIP center instead of PayPopup.
   */
  private void showPremiumScene(Activity activity, View decorView) {
    ImageView title_iv = contentView.findViewById(R.id.title_iv);
    title_iv.setImageResource(R.drawable.web_buy_svip_window_title);

    TextView title = contentView.findViewById(R.id.title);
    title.setText(R.string.unlimited_premium_model_privileges);

    descText.setText(R.string.premium_quota_used_up_unlock_svip);
    descText2.setVisibility(View.GONE);

    TextView closeBt = contentView.findViewById(R.id.close);
    closeBt.setText(R.string.switch_to_standard_model);

    buyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Tracker.onClick(view);
        try {
          JSONObject jsonObject = new JSONObject();
          jsonObject.put("from", "popwindow");
          DataTrackingUtil.trackEventObject("click_web_deepseek_banner_to_vipcenter", jsonObject);
        } catch (JSONException e) {
          e.printStackTrace();
        }

        Intent intent = new Intent(context, VIPCenterActivity.class);
        intent.putExtra("isShowSvip", true);
        // Request code 2118 comes back to this activity's onActivityResult; isShowSvip asks the
        // VIP center for its premium tier.
        activity.startActivityForResult(intent, 2118);
        popupWindow.dismiss();
      }
    });

    Logger.d("WebBuyVIPWindow showPremiumScene");
    showPopup(activity, decorView);
  }

  /**
   * Checks for null because a failure in the constructor can leave popupWindow unassigned.
   */
  public boolean isShowing() {
    return popupWindow != null && popupWindow.isShowing();
  }

  /**
   * Both callbacks default to no-ops; this class calls only onGiveUpPremium, and only from the
   * close button in premium mode.
   */
  public abstract static class GiveUpListener {
    public void onGiveUpPremium() {
    }

    public void onReload() {
    }
  }

  public WebBuyVipWindow(Activity _activity, GiveUpListener giveUpListener) {
    this(_activity, giveUpListener, false);
  }

  public WebBuyVipWindow(Activity _activity, GiveUpListener giveUpListener, boolean isForPremiumSwitch) {
    try {
      context = _activity;
      // The decor view anchors this popup, the pay popup and the result popup.
      final View decorView = _activity.getWindow().getDecorView();
      // Inflating with a null parent drops the root's layout params; the PopupWindow below sets
      // full-screen size instead.
      contentView = LayoutInflater.from(_activity).inflate(R.layout.web_buy_vip_window, null);

      descText = contentView.findViewById(R.id.product_des);
      descText2 = contentView.findViewById(R.id.product_des2);
      buyButton = contentView.findViewById(R.id.buy_bt);
      buyButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Tracker.onClick(v);
          PaymentManager.getInstance().setActivity((Activity) context);
          final PayPopup payPopup = new PayPopup(context);
          payPopup.showDefault(decorView, UserManager.getInstance().getUserId(), product, true, null);

          // The boolean result is not checked; user info is reloaded after every report.
          new AutoRenewalResultPopupWindow((Activity) context, decorView, new AutoRenewalResultPopupWindow.OnResultListener() {
            @Override
            public void onResult(boolean result) {
              // User info loads off the UI thread, and every view change is posted back through
              // runOnUiThread.
              new Thread(new Runnable() {
                @Override
                public void run() {
                  try {
                    UserLoader.loadUserInfo(_activity, UserManager.getInstance().getUserId(), "", true);
                    if (UserManager.getInstance().isVip()) {
                      // Posting UI work is skipped if the activity is finishing or destroyed,
                      // which also skips the purchase events below.
                      if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                            try {
                              descText2.setVisibility(View.GONE);
                              descText.setText("好的");
                              descText.setTextColor(Color.WHITE);

                              // The success state narrows the buy button to 41dp and turns it into
                              // a plain close button.
                              ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) buyButton.getLayoutParams();
                              params.width = DensityUtils.dpToPx(_activity, 41.0F);
                              buyButton.setLayoutParams(params);
                              buyButton.setBackgroundResource(R.drawable.green_gradient_elliptic_but);

                              TextView titleTv = contentView.findViewById(R.id.title);
                              titleTv.setText(R.string.unlimited_webpage_translation_during_membership);

                              // Compares a string resource with "1" to choose the lighter title
                              // color.
                              if (TextUtils.equals(context.getString(R.string.dark_mode_judge), "1")) {
                                titleTv.setTextColor(Color.parseColor("#ABE0BB"));
                              }
                              ImageView title_iv = contentView.findViewById(R.id.title_iv);
                              title_iv.setImageResource(R.drawable.web_buy_vip_window_title2);
                              contentView.findViewById(R.id.web_buy_vip_window_bg).setBackgroundResource(R.drawable.web_buy_vip_window_bg2);
                              ImageView head_iv = contentView.findViewById(R.id.web_buy_vip_window_head);
                              head_iv.setImageResource(R.drawable.web_buy_vip_window_head2);
                              contentView.findViewById(R.id.close).setVisibility(View.GONE);
                              buyButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                  Tracker.onClick(v);
                                  popupWindow.dismiss();
                                }
                              });

                              // The popup was dismissed right after the buy tap, so it must be
                              // shown again to display the success state.
                              showPopup(_activity, decorView);
                            } catch (Exception e) {

                            }
                          }
                        });
                        // These events are logged on the background thread, independent of whether
                        // the posted UI update succeeds. A special-price product of type "2" or
                        // "4" gets its own order type and logs first_price as the amount; any
                        // other product logs "monthlyvip" and price.
                        if (product.isIs_special_price()) {
                          if ("2".equals(product.getType())) {
                            DataTrackingUtil.trackEvent("recharge_vip_success", "order_type", "1yuantrail_vip");
                          } else if ("4".equals(product.getType())) {
                            DataTrackingUtil.trackEvent("recharge_vip_success", "order_type", "1yuantrail_svip");
                          }
                          DataTrackingUtil.trackEvent("success_purchase_member", "amount", product.getFirst_price());
                        } else {
                          DataTrackingUtil.trackEvent("recharge_vip_success", "order_type", "monthlyvip");
                          DataTrackingUtil.trackEvent("success_purchase_member", "amount", product.getPrice());
                        }
                      }
                    }
                  } catch (Exception e) {

                  }
                }
              }).start();
            }
          });
          // Dismissed at once so the payment popups are in front; it comes back only through the
          // success path above.
          popupWindow.dismiss();

          JSONObject jsonObject = new JSONObject();
          try {
            jsonObject.put("user_id", UserManager.getInstance().getUserId());
            jsonObject.put("web_trans_count", AppInitializer.webTransCount);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          DataTrackingUtil.trackEventObject("pay_at_web_trans_preguide", jsonObject);
        }
      });

      contentView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Tracker.onClick(v);
          popupWindow.dismiss();
          if (isForPremiumSwitch && giveUpListener != null) {
            giveUpListener.onGiveUpPremium();
          }
        }
      });
      // Focusable and outside-touchable, with a non-null background drawable, which older Android
      // versions need before an outside tap dismisses the window.
      popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
      popupWindow.setContentView(contentView);
      popupWindow.setOutsideTouchable(true);
      popupWindow.setBackgroundDrawable(new BitmapDrawable());

      // Premium mode returns here, skipping product selection and the show event tracked below.
      if (isForPremiumSwitch) {
        showPremiumScene(_activity, decorView);
        return;
      }

      // The current product fills both lines: the first formats first_price, and the second
      // formats first_duration, converted to text, and the regular price.
      if (UserManager.getInstance().getVipProduct() != null) {
        product = UserManager.getInstance().getVipProduct();
        descText.setText(String.format(AppInitializer.getContext().getResources().getString(R.string.web_buy_special_window_des), UserManager.getInstance().getVipProduct().getFirst_price()));
        descText2.setVisibility(View.VISIBLE);
        descText2.setText(String.format(AppInitializer.getContext().getResources().getString(R.string.web_buy_special_window_des2), "" + UserManager.getInstance().getVipProduct().getFirst_duration(), UserManager.getInstance().getVipProduct().getPrice()));

        showPopup(_activity, decorView);
      } else if (UserManager.getInstance().getPreviousVipProduct() != null) {
        product = UserManager.getInstance().getPreviousVipProduct();
        descText.setText(String.format(AppInitializer.getContext().getResources().getString(R.string.web_buy_autovip_window_des), UserManager.getInstance().getPreviousVipProduct().getPrice()));

        showPopup(_activity, decorView);
      }

      JSONObject jsonObject = new JSONObject();
      try {
        jsonObject.put("user_id", UserManager.getInstance().getUserId());
        jsonObject.put("web_trans_count", AppInitializer.webTransCount);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      DataTrackingUtil.trackEventObject("show_web_trans_pay_preguide", jsonObject);
    } catch (Exception exception) {
      Logger.d("WebBuyVIPWindow init error: " + exception.getMessage());
    }
  }
}
