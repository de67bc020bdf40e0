/*
 * Shows a coupon list in three row kinds chosen by each Coupon's id: a header row with rule text
 * that opens a web page, ordinary coupon rows with a pay button, and a plain footer row.
 * getItemViewType maps the id to a view type, and onCreateViewHolder inflates the matching layout
 * and holder. onBindViewHolder then fills in the title, description, discount value and expiry
 * label. The pay button passes the whole row view to the listener given in the constructor. The
 * rule row starts CommonWebActivity with a page address and a title as extras.
 */
package app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.CommonWebActivity;
import com.evvabex.activity.model.Coupon;

import java.text.SimpleDateFormat;
import java.util.List;

public final class CouponAdapter extends RecyclerView.Adapter {
    private Activity activity;
    private final OnCouponClickListener listener;
    private List coupons;

    public final class EndViewHolder extends RecyclerView.ViewHolder {
        public EndViewHolder(View view) {
            super(view);
        }
    }

    public final class RuleViewHolder extends RecyclerView.ViewHolder {
        public RuleViewHolder(View view) {
            // The rule text comes from a string resource holding HTML. It is converted to styled
            // text once, when the header holder is built.
            super(view);
            ((TextView) this.itemView.findViewById(R.id.coupon_rule)).setText(Html.fromHtml(CouponAdapter.this.activity.getString(R.string.my_coupon_rule)));
            itemView.setOnClickListener(clicked -> onRuleClicked(CouponAdapter.this, clicked));
        }

        /**
         * Static helper behind the header click. It reaches the outer adapter's activity through
         * getActivity and puts the page address and title under the webview_url and webview_title
         * keys.
         */
        private static final void onRuleClicked(CouponAdapter adapter, View view) {
            Tracker.onClick(view);
            Intent intent = new Intent(getActivity(adapter), CommonWebActivity.class);
            intent.putExtra("webview_url", "https://cdn-web.example/pages/voucher/info.html");
            intent.putExtra("webview_title", "优惠券规则");
            getActivity(adapter).startActivity(intent);
        }
    }

    public final class ToPayViewHolder extends RecyclerView.ViewHolder {
        public ToPayViewHolder(View view) {
            super(view);
            ((TextView) this.itemView.findViewById(R.id.coupon_to_pay)).setOnClickListener(t -> onToPayClicked(CouponAdapter.this, this, t));
        }

        /**
         * Passes the holder's row view, not a position or a coupon, so the listener has to work
         * out from the view which coupon was tapped.
         */
        private static final void onToPayClicked(CouponAdapter adapter, ToPayViewHolder holder, View it) {
            Tracker.onClick(it);
            OnCouponClickListener listener = adapter.getListener();
            listener.onItemClick(holder.itemView);
        }
    }

    public interface OnCouponClickListener {
        void onItemClick(View view);
    }

    public CouponAdapter(Activity activity, List datas, OnCouponClickListener onClickListener) {
        this.listener = onClickListener;
        this.activity = activity;
        coupons = datas;
    }

    public static final Activity getActivity(CouponAdapter adapter) {
        return adapter.activity;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // This runs for header and footer rows as well. If their layouts lack these views,
        // findViewById returns null and the resulting exception is caught below, leaving those
        // rows as inflated. Any other failure, such as an item that is not a Coupon, ends binding
        // at that point in the same way.
        try {
            Coupon coupon = (Coupon) this.coupons.get(i);
            ((TextView) viewHolder.itemView.findViewById(R.id.coupon_title)).setText(coupon.getTitle());
            ((TextView) viewHolder.itemView.findViewById(R.id.coupon_des)).setText(coupon.getDescription());
            ((TextView) viewHolder.itemView.findViewById(R.id.coupon_value)).setText(String.valueOf(coupon.getProduct_discount_value()));
            // Time left until expiry in milliseconds; expired_at is in seconds
            long expired_at = (coupon.getExpired_at() * 1000L) - System.currentTimeMillis();
            // Less than one day (86,400,000 ms) is left, which also covers coupons already past
            // expiry, since their difference is negative. The near-maturity badge is shown and the
            // time text turns green.
            if (expired_at < 86400000) {
                ((TextView) viewHolder.itemView.findViewById(R.id.coupon_near_maturity)).setVisibility(View.VISIBLE);
                ((TextView) viewHolder.itemView.findViewById(R.id.coupon_time)).setTextColor(Color.parseColor("#00BD58"));
                // One minute or less, including negative values, always shows a fixed count of 1
                // minute.
                if (expired_at <= 60000) {
                    ((TextView) viewHolder.itemView.findViewById(R.id.coupon_time)).setText("1" + this.activity.getString(R.string.minute) + "后过期");
                } else if (expired_at < 3600000) {
                    // Between one minute and one hour, the label counts whole minutes by integer
                    // division. For example, 150,000 ms / 60,000 gives 2.
                    TextView textView = (TextView) viewHolder.itemView.findViewById(R.id.coupon_time);
                    textView.setText((expired_at / 60000) + " " + this.activity.getString(R.string.minute) + "后过期");
                } else {
                    // From one hour up to a day, the label counts whole hours with the remainder
                    // dropped. For example, 5,400,000 ms / 3,600,000 gives 1.
                    TextView textView = (TextView) viewHolder.itemView.findViewById(R.id.coupon_time);
                    textView.setText((expired_at / 3600000) + " " + this.activity.getString(R.string.hour) + "后过期");
                }
            } else {
                // A day or more is left, so the label shows the expiry date formatted in the
                // device's default time zone. The badge is made INVISIBLE, so it keeps its space
                // in the layout.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                ((TextView) viewHolder.itemView.findViewById(R.id.coupon_near_maturity)).setVisibility(View.INVISIBLE);
                ((TextView) viewHolder.itemView.findViewById(R.id.coupon_time)).setText("有效期至 " + simpleDateFormat.format(Long.valueOf(coupon.getExpired_at() * 1000L)));
                ((TextView) viewHolder.itemView.findViewById(R.id.coupon_time)).setTextColor(Color.parseColor("#999999"));
            }
        } catch (Exception ignore) {

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Type 1 is an ordinary coupon and 2 the footer. Anything else gets the header;
        // getItemViewType yields that case only as 0.
        switch (viewType) {
            case 1:
                return new ToPayViewHolder(LayoutInflater.from(this.activity).inflate(R.layout.my_coupon_item, viewGroup, false));
            case 2:
                return new EndViewHolder(LayoutInflater.from(this.activity).inflate(R.layout.my_coupon_item_end, viewGroup, false));
            default:
                return new RuleViewHolder(LayoutInflater.from(this.activity).inflate(R.layout.my_coupon_item_head, viewGroup, false));
        }
    }

    public final OnCouponClickListener getListener() {
        return this.listener;
    }

    @Override
    public int getItemCount() {
        return coupons.size();
    }

    // Items with id "t" are the header row, items with id "e" the footer row
    @Override
    public int getItemViewType(int i) {
        if (TextUtils.equals(((Coupon) this.coupons.get(i)).get_id(), "t")) {
            return 0;
        }
        if (TextUtils.equals(((Coupon) this.coupons.get(i)).get_id(), "e")) {
            return 2;
        }
        // Every other id, including null, is an ordinary coupon row.
        return 1;
    }
}
