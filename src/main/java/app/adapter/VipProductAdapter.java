/*
 * Shows VIP purchase options as a RecyclerView of equal-width price cards, three across the
 * screen. Each card shows a price, a duration or quota, an optional struck-through original price,
 * and a label chosen in turn from a discount image, discount text, the hot flag or the discount
 * flag. Card styling depends on the product's selected flag, on tierType (vip or svip) and on
 * paymentType; with WeChat Pay, auto-renew products are masked and made unclickable. Remote
 * backgrounds are fetched through the Fresco image pipeline, cached in adapter-wide Drawable
 * fields and applied back on the UI thread. Clicks on any card go to one OnProductClickListener
 * along with the tapped view.
 */
package app.adapter;

import androidx.core.content.ContextCompat;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.datasource.DataSource;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.VIPProduct;
import com.evvabex.activity.utils.ScreenUtils;
import com.evvabex.activity.utils.DensityUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;
import java.util.Objects;

import com.facebook.imagepipeline.image.ImageInfo;

public class VipProductAdapter extends RecyclerView.Adapter implements View.OnClickListener {
  /**
   * Raw list cast to VIPProduct on each bind. updateProducts replaces it as a whole.
   */
  public List products;
  private Activity activity;
  /**
   * Selects the vip or svip colors and fallback drawables; any other value matches neither.
   */
  private String tierType = "svip";
  /**
   * Compared against "weixinpay" to decide whether auto-renew products are masked.
   */
  private String paymentType = "alipay";
  /**
   * Stays null until setOnProductClickListener is called; onClick checks for null before using it.
   */
  private OnProductClickListener itemClickListener = null;
  /**
   * Filled once from the first selected card's remote background, then reused for every later
   * selected card whatever its URL. unselectedBackgroundDrawable behaves the same way for
   * unselected cards.
   */
  private Drawable selectedBackgroundDrawable;
  private Drawable discountLabelDrawable;
  private Drawable unselectedBackgroundDrawable;

  public VipProductAdapter(Activity activity, List products) {
    this.activity = activity;
    this.products = products;
  }

  /**
   * Starts decoding the URL with progressive rendering enabled, using the activity as caller
   * context. Results go to whatever subscriber is attached to the returned DataSource.
   */
  private DataSource fetchImage(String url) {
    com.facebook.imagepipeline.request.ImageRequest req =
        com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).setProgressiveRenderingEnabled(true).build();
    DataSource ds = com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().fetchDecodedImage(req, activity);
    return ds;
  }

  /**
   * Loads the label image into the view. Once the final image is set, the view is widened to the
   * image's pixel width so the label keeps its natural width, while the height stays as laid out.
   * All other controller events are ignored.
   */
  private void loadDiscountLabel(SimpleDraweeView v, String url) {
    com.facebook.drawee.controller.ControllerListener li = new com.facebook.drawee.controller.ControllerListener() {
      @Override
      public void onSubmit(String id, Object callerContext) {}

      @Override
      public void onFailure(String id, Throwable throwable) {}

      @Override
      public void onRelease(String id) {}

      @Override
      public void onFinalImageSet(
          String id, Object imageInfo, Animatable anim) {
        // Without image info no size is known, so the layout is left unchanged.
        if (imageInfo == null) {
          return;
        }
        ImageInfo i = (ImageInfo) imageInfo;
        ViewGroup.LayoutParams l = v.getLayoutParams();
        l.width = i.getWidth();
        v.setLayoutParams(l);
      }

      @Override
      public void onIntermediateImageSet(String id, Object imageInfo) {}

      @Override
      public void onIntermediateImageFailed(String id, Throwable throwable) {}
    };
    v.setController(((com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder) com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setControllerListener(li)).setUri(url).build());
  }

  /**
   * Replaces the list and the tier together and rebinds every row. setTierType changes the tier
   * without a rebind, so cards already on screen keep their old colors until they are bound again.
   */
  public void updateProducts(List products, String tierType) {
    this.tierType = tierType;
    this.products = products;
    notifyDataSetChanged();
  }

  public void bindProduct(ProductViewHolder holder, int position) {
    // Every step sits in this try block. An exception anywhere ends the bind early and is
    // discarded, leaving the row partly updated.
    try {
      VIPProduct product = (VIPProduct) products.get(position);
      boolean isWechatPay = Objects.equals(paymentType, "weixinpay");
      // Auto-renew products cannot be chosen with WeChat Pay. Such cards skip the highlight, show
      // the mask and stop taking clicks.
      boolean isAutoAndWechatPay = isWechatPay && product.isAuto();

      ViewGroup.LayoutParams layoutParams = holder.itemLayout.getLayoutParams();

      // The width is the screen width minus 56 dp, split three ways. For example, a 1080-pixel
      // screen where dpToPx returns 168 gives (1080 - 168) / 3 = 304 pixels per card.
      layoutParams.width =
          (ScreenUtils.getScreenWidth(activity) - DensityUtils.dpToPx(activity, 56.0F)) / 3;

      holder.itemLayout.setLayoutParams(layoutParams);

      ViewGroup.LayoutParams maskParams = holder.maskView.getLayoutParams();
      // The mask uses the card width so it covers the whole card.
      maskParams.width = layoutParams.width;
      holder.maskView.setLayoutParams(maskParams);

      // Special-price products show their first-period price instead of the regular price.
      if (product.isIs_special_price()) {
        holder.moneyText.setText("￥" + product.getFirst_price());
      } else {
        holder.moneyText.setText("￥" + product.getPrice());
      }
      // Type "5" products show the quota from getQuotaByUnit(10000L) instead of a duration.
      if (product.getType().equalsIgnoreCase("5")) {
        holder.timeText.setText(product.getQuotaByUnit(10000L));
      } else {
        // Auto-renew products show their name plus a unit suffix; for example, duration 30 gives
        // "/30" followed by the day string. Other products show the duration with the day string
        // and hide the unit.
        if (product.isAuto()) {
          holder.timeText.setText(product.getName());
          holder.unitText.setVisibility(View.VISIBLE);
          holder.unitText.setText("/" + product.getDuration() + activity.getString(R.string.day));
        } else {
          holder.timeText.setText(product.getDuration() + activity.getString(R.string.day));
          holder.unitText.setVisibility(View.GONE);
        }
      }

      // 高亮选中会员
      if (product.isSelected() && !isAutoAndWechatPay) {
        // Stays 0 if tierType is neither vip nor svip. The getColor call below then throws, and
        // the outer catch ends the bind before the label and original-price steps run.
        int textColor = 0;
        if (!TextUtils.isEmpty(product.getPrice_box_background())) {
          if (selectedBackgroundDrawable != null) {
            holder.itemLayout.setBackground(selectedBackgroundDrawable);
          } else {
            // Subscribed with CallerThreadExecutor, so the callbacks run on whichever thread
            // delivers the result. Each callback therefore posts the background change through
            // runOnUiThread and skips it once the activity is finishing.
            fetchImage(product.getPrice_box_background())
                .subscribe(
                    new com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber() {
                      @Override
                      public void onFailureImpl(DataSource input) {
                        if (activity != null && !activity.isFinishing()) {
                          // On failure the fallback drawable follows the tier and is cached just
                          // like a fetched image, so later selected cards reuse it without
                          // retrying the URL.
                          if (tierType.equalsIgnoreCase("vip")) {
                            selectedBackgroundDrawable =
                                activity.getDrawable(R.drawable.vip_recharge_item_selected);
                          } else if (tierType.equalsIgnoreCase("svip")) {
                            selectedBackgroundDrawable =
                                activity.getDrawable(R.drawable.svip_recharge_item_selected);
                          }
                          activity.runOnUiThread(
                              new Runnable() {
                                @Override
                                public void run() {
                                  holder.itemLayout.setBackground(selectedBackgroundDrawable);
                                }
                              });
                        }
                      }

                      @Override
                      public void onNewResultImpl(Bitmap bitmap) {
                        // The cache is filled even when the activity is finishing; only applying
                        // it to the view is skipped.
                        selectedBackgroundDrawable = new BitmapDrawable(bitmap);
                        if (activity != null && !activity.isFinishing()) {
                          activity.runOnUiThread(
                              new Runnable() {
                                @Override
                                public void run() {
                                  holder.itemLayout.setBackground(selectedBackgroundDrawable);
                                }
                              });
                        }
                      }
                    },
                    com.facebook.common.executors.CallerThreadExecutor.getInstance());
          }
          // Text colors are set right away, while the background may still be loading.
          if (tierType.equalsIgnoreCase("vip")) {
            textColor = R.color.vip_money_color;
          } else if (tierType.equalsIgnoreCase("svip")) {
            textColor = R.color.svip_money_color;
          }
        } else {
          int background = 0;
          if (tierType.equalsIgnoreCase("vip")) {
            background = R.drawable.vip_recharge_item_selected;
            textColor = R.color.vip_money_color;
          } else if (tierType.equalsIgnoreCase("svip")) {
            background = R.drawable.svip_recharge_item_selected;
            textColor = R.color.svip_money_color;
          }
          // With no tier match, background is 0, which clears the card background.
          holder.itemLayout.setBackgroundResource(background);
        }
        holder.moneyText.setTextColor(ContextCompat.getColor(activity, textColor));
        holder.timeText.setTextColor(
            ContextCompat.getColor(activity, R.color.web_popwindow_title));
        holder.recommendText.setAlpha(1);
        holder.recommendLabel.setAlpha(1);
        holder.unitText.setTextColor(ContextCompat.getColor(activity, textColor));
      } else {
        // Unselected cards use their own remote background with the same fetch-once caching. The
        // fallback is vip_recharge_item for every tier.
        if (!TextUtils.isEmpty(product.getPrice_box_unselected_background())) {
          if (unselectedBackgroundDrawable != null) {
            holder.itemLayout.setBackground(unselectedBackgroundDrawable);
          } else {
            fetchImage(product.getPrice_box_unselected_background())
                .subscribe(
                    new com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber() {
                      @Override
                      public void onFailureImpl(DataSource input) {
                        if (activity != null && !activity.isFinishing()) {
                          unselectedBackgroundDrawable =
                              activity.getDrawable(R.drawable.vip_recharge_item);
                          activity.runOnUiThread(
                              new Runnable() {
                                @Override
                                public void run() {
                                  holder.itemLayout.setBackground(unselectedBackgroundDrawable);
                                }
                              });
                        }
                      }

                      @Override
                      public void onNewResultImpl(Bitmap bitmap) {
                        unselectedBackgroundDrawable = new BitmapDrawable(bitmap);
                        if (activity != null && !activity.isFinishing()) {
                          activity.runOnUiThread(
                              new Runnable() {
                                @Override
                                public void run() {
                                  holder.itemLayout.setBackground(unselectedBackgroundDrawable);
                                }
                              });
                        }
                      }
                    },
                    com.facebook.common.executors.CallerThreadExecutor.getInstance());
          }
        } else {
          holder.itemLayout.setBackgroundResource(R.drawable.vip_recharge_item);
        }
        holder.moneyText.setTextColor(
            ContextCompat.getColor(activity, R.color.web_popwindow_title));
        holder.timeText.setTextColor(
            ContextCompat.getColor(activity, R.color.web_popwindow_title));
        holder.unitText.setTextColor(
            ContextCompat.getColor(activity, R.color.web_popwindow_title));
      }

      // 折扣和推荐标签
      // 优先显示折扣的样式
      // 只有没有折扣才显示是否推荐标签
      if (!TextUtils.isEmpty(product.getDiscount_label_background())) {
        // A remote label image takes the SimpleDraweeView and hides the text label.
        holder.recommendLabel.setVisibility(View.VISIBLE);
        holder.recommendText.setVisibility(View.GONE);
        loadDiscountLabel(holder.recommendLabel, product.getDiscount_label_background());
      } else if (!TextUtils.isEmpty(product.getDiscount_label())) {
        holder.recommendLabel.setVisibility(View.GONE);
        holder.recommendText.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(product.getDiscount_label())) {
          holder.recommendText.setText(R.string.recommend);
        } else {
          holder.recommendText.setText(product.getDiscount_label());
        }
        holder.recommendText.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(product.getDiscount_label_background())) {
          if (discountLabelDrawable != null) {
            holder.recommendText.setBackground(discountLabelDrawable);
          } else {
            fetchImage(product.getDiscount_label_background())
                .subscribe(
                    new com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber() {
                      @Override
                      public void onFailureImpl(DataSource input) {
                        if (activity != null && !activity.isFinishing()) {
                          discountLabelDrawable = activity.getDrawable(R.drawable.recommend);
                          activity.runOnUiThread(
                              new Runnable() {
                                @Override
                                public void run() {
                                  holder.recommendText.setBackground(discountLabelDrawable);
                                }
                              });
                        }
                      }

                      @Override
                      public void onNewResultImpl(Bitmap bitmap) {
                        discountLabelDrawable = new BitmapDrawable(bitmap);
                        if (activity != null && !activity.isFinishing()) {
                          activity.runOnUiThread(
                              new Runnable() {
                                @Override
                                public void run() {
                                  holder.recommendText.setBackground(discountLabelDrawable);
                                }
                              });
                        }
                      }
                    },
                    com.facebook.common.executors.CallerThreadExecutor.getInstance());
          }
        }

      } else {
        // Hot products show the recommend text and background. Otherwise the discount flag shows
        // the discount name, and products with neither flag hide the label.
        if (product.isHot()) {
          holder.recommendLabel.setVisibility(View.GONE);
          holder.recommendText.setVisibility(View.VISIBLE);
          holder.recommendText.setText(R.string.recommend);
          holder.recommendText.setBackgroundResource(R.drawable.recommend);
          holder.recommendText.setVisibility(View.VISIBLE);
        } else {
          holder.recommendLabel.setVisibility(View.GONE);
          holder.recommendText.setVisibility(View.VISIBLE);
          if (product.isDiscount()) {
            holder.recommendText.setText(product.getDiscountName());
            holder.recommendText.setBackgroundResource(R.drawable.recommend);
            holder.recommendText.setVisibility(View.VISIBLE);
          } else {
            holder.recommendText.setVisibility(View.GONE);
          }
        }
      }

      // 如果原价存在，显示划线原价
      if (!TextUtils.isEmpty(product.getOriginal_price())) {
        holder.originalPriceText.setText("￥" + product.getOriginal_price());
        holder.originalPriceText.setVisibility(View.VISIBLE);
      } else {
        holder.originalPriceText.setVisibility(View.GONE);
      }
      try {
        // Evaluated again on every bind, so setPaymentType masks or unmasks rows when it rebinds
        // them. This inner try prints any error and lets the bind finish.
        holder.maskView.setVisibility(isAutoAndWechatPay ? View.VISIBLE : View.GONE);
        holder.itemView.setClickable(!isAutoAndWechatPay);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } catch (Exception e) {
    }
  }

  @Override
  public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view =
        LayoutInflater.from(activity).inflate(R.layout.vip_money_recharge_item, parent, false);
    ProductViewHolder holder = new ProductViewHolder(view);

    // The adapter itself is the click listener of every card, so the listener receives only the
    // view and must work out the product from it.
    view.setOnClickListener(this);

    return holder;
  }

  public void setOnProductClickListener(OnProductClickListener listener) {
    itemClickListener = listener;
  }

  /**
   * Rebinds all rows because the payment type controls masking and highlighting on every card.
   */
  public void setPaymentType(String type) {
    paymentType = type;
    notifyDataSetChanged();
  }

  public void setTierType(String type) {
    tierType = type;
  }

  @Override
  public int getItemCount() {
    return products.size();
  }

  @Override
  public void onClick(View view) {
    Tracker.onClick(view);
    // When no listener is set, a tap only reaches Tracker.onClick.
    if (itemClickListener != null) {
      itemClickListener.onItemClick(view);
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindProduct((ProductViewHolder) holder, position);
  }

  public interface OnProductClickListener {
    void onItemClick(View v);
  }

  class ProductViewHolder extends RecyclerView.ViewHolder {
    private TextView timeText;
    private TextView moneyText;
    private TextView recommendText;
    private TextView originalPriceText;
    private TextView unitText;
    private View itemLayout;
    private View maskView;
    private SimpleDraweeView recommendLabel;

    public ProductViewHolder(View itemView) {
      super(itemView);
      unitText = itemView.findViewById(R.id.recharge_time_unit);
      moneyText = itemView.findViewById(R.id.recharge_money);
      timeText = itemView.findViewById(R.id.recharge_time);
      // timeText shrinks to fit, between 10 and 15 in steps of 1, with unit 1, which is
      // TypedValue.COMPLEX_UNIT_DIP.
      TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(timeText, 10, 15, 1, 1);
      recommendText = itemView.findViewById(R.id.vip_product_recommend);
      itemLayout = itemView.findViewById(R.id.vip_money_recharge_layout);
      maskView = itemView.findViewById(R.id.vip_money_recharge_mask);
      recommendLabel = itemView.findViewById(R.id.vip_product_recommend_label);
      originalPriceText = itemView.findViewById(R.id.original_pirce);

      originalPriceText.getPaint().setAntiAlias(true);
      // Strike-through is set once when the holder is created, so the original price appears
      // struck out on every bind.
      originalPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
    }
  }
}
