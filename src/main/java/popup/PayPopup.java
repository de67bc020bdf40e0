/*
 * Bottom-sheet payment picker that dims the host Activity while shown. showWithChannel stores the
 * order, product, auto-renew flag and callback in fields, then either starts a recharge at once
 * (auto-renew or a given channel) or shows the sheet so the user can pick a channel. The channel
 * rows set payChannel, and the pay button reads all the stored fields to pick a PaymentManager
 * entry point by product type. dismiss restores full window alpha, so every close path, including
 * the back key and taps above the sheet, undoes the dimming.
 */
package popup;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.VIPProduct;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.Logger;
import com.evvabex.activity.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

import payment.PayCallback;
import payment.PaymentManager;

public class PayPopup extends PopupWindow{
	private View view=null;
	private PayCallback payListener;
	/**
	 * Empty means no channel picked, and the pay button refuses to proceed until a row sets
	 * "alipay" or "weixinpay". It is reset only in the constructor, so a choice survives later
	 * showings of the same instance.
	 */
	private String payChannel="";
	private String productId = "";
	private String orderId = "";
	private VIPProduct product = null;
	private boolean autoRenew = false;
	private Context context;

	/**
	 * context must be an Activity, since the finishing checks cast it.
	 */
	public PayPopup(final Context context) {
		this.context=context;
		view = LayoutInflater.from(context).inflate(R.layout.pay_popwindow, null);
		Logger.e(view.toString());
		setAnimationStyle(R.style.paypop_anim_style);
		payChannel = "";
		
		setFocusable(true);
	    setOutsideTouchable(true);
	    view.setFocusableInTouchMode(true);
		view.setFocusable(true);
		
		this.setContentView(view);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Lifting a finger above the top of the pay_window_top view closes the popup, and
		// returning true consumes every touch on the content view. For example, if that view's top
		// is 200 px, an ACTION_UP at y = 150 dismisses and one at y = 250 does not.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				int height = view.findViewById(R.id.pay_window_top).getTop();
				int y=(int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismissIfShowing();
					}
				}
				return true;
			}
		});

		// Selecting a row swaps the two check images so only one shows as checked, and records the
		// channel string later passed to PaymentManager.
		view.findViewById(R.id.alipay_content).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Tracker.onClick(view);
				((ImageView) PayPopup.this.view.findViewById(R.id.alipay_checked)).setImageResource(R.drawable.check);
				((ImageView) PayPopup.this.view.findViewById(R.id.weixin_checked)).setImageResource(R.drawable.uncheck);
				payChannel = "alipay";
			}
		});
		
		view.findViewById(R.id.weixinPay_content).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Tracker.onClick(view);
				((ImageView) PayPopup.this.view.findViewById(R.id.alipay_checked)).setImageResource(R.drawable.uncheck);
				((ImageView) PayPopup.this.view.findViewById(R.id.weixin_checked)).setImageResource(R.drawable.check);
				payChannel = "weixinpay";
			}
		});
		
		view.findViewById(R.id.pay_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Tracker.onClick(view);
				// Any exception here, including one from the tracking calls, is caught and
				// ignored, so a tap does not crash the app.
				try {
					// The click is reported before any validation, so it is logged even when the
					// payment is refused.
					reportClickPay();
					// Nothing happens unless KeyboardUtils2.isClickAllowed() returns true.
					if(KeyboardUtils2.isClickAllowed()){
						// Only a null orderId is rejected here; an empty string passes on to
						// PaymentManager.
						if(orderId == null){
							ToastUtils.showLongToast(context,context.getString(R.string.login_tip));
							return;
						}
						if(payChannel.equalsIgnoreCase("")){
							ToastUtils.showLongToast(context, context.getString(R.string.choose_pay_channel_tip));
							return;
						}
                        // Dispatch by product type: "3" uses startPay, "2" and "4" use
                        // startRechargePay with the stored auto-renew flag, "5" and "6" use
                        // startAdditionPay tagged "doc_translate" or "conversation", and any other
                        // type or a null product shows an error toast.
                        DataTrackingUtil.trackRechargeSuccess(product, payChannel);
                        if(product != null && product.getType().equals("3")) {
                            Logger.d("pay launch docDownloadPay:"+payChannel);
                            PaymentManager.getInstance().startPay(orderId,productId,payChannel,payListener);
                        } else if(product != null && (product.getType().equals("2")
                                || product.getType().equals("4"))) {
                            PaymentManager.getInstance().startRechargePay(orderId, productId, payChannel, autoRenew, payListener);
                            DataTrackingUtil.trackEvent("create_member_order", "amount",product.getPrice());
                        } else if(product != null && product.getType().equals("5")) {
                            PaymentManager.getInstance().startAdditionPay(orderId, productId, payChannel, "doc_translate", payListener);
                        }else if (product != null && product.getType().equals("6")){
                            PaymentManager.getInstance().startAdditionPay(orderId, productId, payChannel, "conversation", payListener);
                        }else {
                            ToastUtils.showLongToast(context, "商品类型异常,无法完成支付");
                            return;
                        }
						
					}
                } catch (Exception e) {

                }
			}
		});
		
		// The key action is not checked, so both the down event and the up event of the back key
		// arrive here. dismissIfShowing keeps the second event from dismissing twice. Returning
		// false leaves the event unconsumed.
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int i, KeyEvent keyEvent) {
				Logger.e("key back popwindow");
				if( i == KeyEvent.KEYCODE_BACK) {
					dismissIfShowing();
					setWindowAlpha(1f);
				}
				return false;
			}
		});

	}
	
	/**
	 * Builds the click_pay payload from the stored product. For types "4" and "2", auto-renew
	 * products map to a monthly label and coupon products map to "voucher_svip_" or "voucher_vip_"
	 * plus the duration; for example, type "2" with duration "90" gives "voucher_vip_90". Plain
	 * products get a label only for 30, 90, 180 or 365 days. Any other duration or type leaves
	 * order_type absent, and an empty object is sent.
	 */
	private void reportClickPay() {
		JSONObject source = new JSONObject();
		try {
			if("4".equals(product.getType())) {
				if(product.isAuto()) {
					source.put("order_type","monthlysvip");
				} else if(product.isCoupon()) {
					source.put("order_type","voucher_svip_" + product.getDuration());
				} else if("30".equals(product.getDuration())) {
					source.put("order_type","monsvip");
				} else if("90".equals(product.getDuration())) {
					source.put("order_type","seasonsvip");
				} else if("180".equals(product.getDuration())) {
					source.put("order_type","halfyearsvip");
				} else if("365".equals(product.getDuration())) {
					source.put("order_type","yearsvip");
				}
			} else if ("2".equals(product.getType())) {
				if(product.isAuto()) {
					source.put("order_type","monthlyvip");
				} else if (product.isCoupon()) {
					source.put("order_type","voucher_vip_" + product.getDuration());
				} else if("30".equals(product.getDuration())) {
					source.put("order_type","monvip");
				} else if("90".equals(product.getDuration())) {
					source.put("order_type","seasonvip");
				} else if("180".equals(product.getDuration())) {
					source.put("order_type","halfyearvip");
				} else if("365".equals(product.getDuration())) {
					source.put("order_type","yearvip");
				}
			} else if("5".equals(product.getType())) {
				// The quota is divided by 10000 and suffixed with "w".
				source.put("order_type",product.getQuota()/10000 + "w");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		DataTrackingUtil.trackEventObject("click_pay",source);
	}

	/**
	 * Restoring alpha here covers every close path, since the outside-touch dismissal of
	 * PopupWindow also ends in dismiss().
	 */
	@Override
	public void dismiss() {
		setWindowAlpha(1f);
		super.dismiss();
	}

	public void dismissIfShowing() {
		if (isShowing()) {
			dismiss();
		}
	}
	
	public void setWindowAlpha(float f) {
        // Changes the window of the Activity that inflated the view; 0.5f halves its opacity and
        // 1f restores it.
        WindowManager.LayoutParams layoutParams = ((Activity) view.getContext()).getWindow().getAttributes();
        layoutParams.alpha = f;
        ((Activity) view.getContext()).getWindow().setAttributes(layoutParams);
    }

    /**
     * Ignores the call when the popup is already showing or product is null. The auto-renew path
     * takes priority over a supplied channel.
     */
    public void showWithChannel(final View view, final String orderId, final VIPProduct product, final boolean autoRenew, String payChannel, final PayCallback payListener) {
		if(isShowing() || product == null) {
			return;
		}
		try {
		    this.product = product;
			this.productId = product.getId();
			this.orderId = orderId;
			this.autoRenew = autoRenew;
			this.payListener = payListener;
			// Auto-renew always goes to "alipay" with renewal on, and the sheet is not shown.
			if(autoRenew) {
			    // 会员自动续费直接启动支付宝支付
                PaymentManager.getInstance().startRechargePay(orderId, productId, "alipay", true, payListener);
                // Special-price products are tracked at their first-period price instead of the
                // regular price.
                String price = product.getPrice();
                if(product.isIs_special_price()){
                    price = product.getFirst_price();
                }
                DataTrackingUtil.trackEvent("create_member_order", "amount", price);
			    return;
            }
			// A non-null channel skips the sheet and starts a one-time recharge on that channel,
			// whatever the product type.
			if(payChannel != null){
                PaymentManager.getInstance().startRechargePay(orderId, productId, payChannel, false, payListener);
                String price = product.getPrice();
                if(product.isIs_special_price()){
                    price = product.getFirst_price();
                }
                DataTrackingUtil.trackEvent("create_member_order", "amount", price);
                return;
			} else{

				((TextView)this.view.findViewById(R.id.pay_amount)).setText("￥"+product.getPrice());
				// The window is dimmed before showing; dismiss undoes it.
				setWindowAlpha(0.5f);
				//这里的Activity有可能被销毁或在销毁过程中，不能让APP崩溃
				if (((Activity)context).isFinishing() || ((Activity)context).isDestroyed()) {
					return;
				}
				// Anchored at the bottom and centered horizontally; update() then applies the
				// current window settings.
				showAtLocation(view, android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL, 0, 0);
				update();
			}
		} catch (Exception e) {

		}
    } 
    
	
	/**
	 * Passes a null channel, so unless autoRenew is true the sheet is shown for the user to
	 * choose.
	 */
	public void showDefault(View view, String orderId,VIPProduct product, boolean autoRenew, PayCallback payListener) {

		this.showWithChannel(view,orderId,product, autoRenew, null, payListener);
    }
}
