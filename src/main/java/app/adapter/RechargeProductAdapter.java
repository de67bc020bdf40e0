/*
 * Shows VIP recharge products as selectable cards with a price, a quota, an optional promotion
 * label and a struck-through original price. bind reads the product at a position and sets text,
 * colours and background from its selected flag. It then picks the label from, in order, a
 * discount label string, the hot flag and the discount flag, and hides the label if none applies.
 * A label background image is fetched through Fresco, and the result is kept in labelBackground
 * for later rows. The adapter itself is the click listener for every row and reports the tapped
 * row view to the RechargeClickListener, if one is set.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.VIPProduct;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.List;

public class RechargeProductAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private Activity activity;
    /**
     * Public and read directly. Every entry must be a VIPProduct, because bind casts each one.
     */
    public List products;
    /**
     * Null until the first fetch succeeds or fails. While it is null, each bind of a product with
     * a background address starts another fetch.
     */
    private Drawable labelBackground;

    public RechargeProductAdapter(Context context, List products) {
        // The cast requires an Activity; passing any other kind of Context throws
        // ClassCastException here.
        this.activity = (Activity) context;
        this.products = products;
    }

    public void bind(final ProductViewHolder holder, int i) {
        final VIPProduct product = (VIPProduct) this.products.get(i);
        holder.priceText.setText(product.getPrice());
        // Type "5" formats its quota through getQuotaByUnit with a unit of 10000. All other types
        // show the raw quota followed by the sentences string.
        if (TextUtils.equals(product.getType(), "5")) {
            holder.quotaText.setText(product.getQuotaByUnit(10000L));
        } else {
            holder.quotaText.setText(product.getQuota() + " " + this.activity.getString(R.string.sentences));
        }
        // Both branches set the row background and the price and currency colours, so a recycled
        // card takes on the new product's selection look.
        if (product.isSelected()) {
            holder.quotaText.setTextColor(ContextCompat.getColor(this.activity, R.color.other_save_send_button_text));
            holder.priceText.setTextColor(ContextCompat.getColor(this.activity, R.color.color1));
            holder.currencySign.setTextColor(ContextCompat.getColor(this.activity, R.color.color1));
            holder.itemView.setBackgroundResource(R.drawable.green_outline_lightgreen_11_bt);
        } else {
            holder.itemView.setBackgroundResource(R.drawable.gray_outline_r11_f5);
            holder.currencySign.setTextColor(ContextCompat.getColor(this.activity, R.color.main_set_jp_title));
            holder.priceText.setTextColor(ContextCompat.getColor(this.activity, R.color.main_set_jp_title));
        }
        // A non-empty discount label takes priority over the hot and discount flags.
        if (!TextUtils.isEmpty(product.getDiscount_label())) {
            if (TextUtils.isEmpty(product.getDiscount_label())) {
                holder.discountText.setText(R.string.recommend);
            } else {
                holder.discountText.setText(product.getDiscount_label());
            }
            holder.discountText.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(product.getDiscount_label_background())) {
                // With a stored drawable, the label background is set at once. Otherwise it stays
                // as it was until the fetch below delivers a result.
                if (this.labelBackground != null) {
                    holder.discountText.setBackground(this.labelBackground);
                } else {
                    // The loaded label background is cached and reused for every item
                    loadImage(product.getDiscount_label_background()).subscribe(new BaseBitmapDataSubscriber() {
                        @Override
                        public void onNewResultImpl(Bitmap bitmap) {
                            // The bitmap is copied because Fresco does not let a subscriber keep
                            // the delivered bitmap after this callback returns. A null bitmap
                            // still produces a BitmapDrawable, just with no image.
                            RechargeProductAdapter.this.labelBackground = new BitmapDrawable(bitmap != null ? bitmap.copy(bitmap.getConfig(), false) : null);
                            // CallerThreadExecutor runs this callback on whichever thread delivers
                            // the result. The view update is therefore posted to the UI thread,
                            // and it is skipped while the activity is finishing.
                            if (activity != null && !activity.isFinishing()) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.discountText.setBackground(RechargeProductAdapter.this.labelBackground);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailureImpl(DataSource dataSource) {
                            // On failure, the recommend drawable becomes the stored background,
                            // but only while the activity is not finishing.
                            if (activity != null && !activity.isFinishing()) {
                                RechargeProductAdapter rechargeProductAdapter = RechargeProductAdapter.this;
                                rechargeProductAdapter.labelBackground = rechargeProductAdapter.activity.getDrawable(R.drawable.recommend);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.discountText.setBackground(RechargeProductAdapter.this.labelBackground);
                                    }
                                });
                            }
                        }
                    }, CallerThreadExecutor.getInstance());
                }
            }
        } else if (product.isHot()) {
            // Hot products show the recommend string on the standard label background.
            holder.discountText.setText(R.string.recommend);
            holder.discountText.setBackgroundResource(R.drawable.discount_label_background);
            holder.discountText.setVisibility(View.VISIBLE);
        } else if (product.isDiscount()) {
            // Discounted products show their discount name on the same standard background.
            holder.discountText.setText(product.getDiscountName());
            holder.discountText.setBackgroundResource(R.drawable.discount_label_background);
            holder.discountText.setVisibility(View.VISIBLE);
        } else {
            holder.discountText.setVisibility(View.INVISIBLE);
        }
        // The original price is prefixed with the yuan sign. An empty or null value hides the view
        // with GONE, which frees its space.
        if (!TextUtils.isEmpty(product.getOriginal_price())) {
            holder.originalPriceText.setText("￥" + product.getOriginal_price());
            holder.originalPriceText.setVisibility(View.VISIBLE);
        } else {
            holder.originalPriceText.setVisibility(View.GONE);
        }
    }

    private DataSource loadImage(String url) {
        // Requests a decoded image, with the activity as the caller context that the pipeline
        // receives.
        return Fresco.getImagePipeline().fetchDecodedImage(ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).setProgressiveRenderingEnabled(true).build(), this.activity);
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View inflate = LayoutInflater.from(this.activity).inflate(R.layout.doc_recharge_item, viewGroup, false);
        ProductViewHolder holder = new ProductViewHolder(inflate);
        // The same adapter instance listens on every row, so only the row view tells which product
        // was tapped.
        inflate.setOnClickListener(this);
        return holder;
    }

    private RechargeClickListener listener = null;

    public void setOnItemClickListener(RechargeClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.products.size();
    }

    @Override
    public void onClick(View view) {
        Tracker.onClick(view);
        // With no listener set, the tap is only reported to Tracker.
        if (listener != null) listener.onItemClick(view);
    }

    public interface RechargeClickListener {
        void onItemClick(View view);
    }

    class ProductViewHolder extends RecyclerView.ViewHolder {
        private TextView currencySign;
        private TextView discountText;
        private TextView originalPriceText;
        private TextView priceText;
        private TextView quotaText;

        public ProductViewHolder(View view) {
            super(view);
            this.currencySign = (TextView) view.findViewById(R.id.recharge_money_sing);
            this.priceText = (TextView) view.findViewById(R.id.recharge_money);
            this.quotaText = (TextView) view.findViewById(R.id.recharge_time);
            this.discountText = (TextView) view.findViewById(R.id.product_recommend);
            this.originalPriceText = (TextView) view.findViewById(R.id.original_pirce);
            // Strike through the original price
            this.originalPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // RecyclerView calls this raw-typed override. The cast holds because onCreateViewHolder
        // only creates ProductViewHolder.
        bind((ProductViewHolder) viewHolder, i);
    }
}
