/*
 * Shows each Coupon in a coupon_pop_item row inflated from the activity, with views found by id on
 * every bind. Rows have no click handling. The list is kept by reference, so later edits to it
 * need a notify call from the owner.
 */
package app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.R;
import com.evvabex.activity.model.Coupon;

import java.text.SimpleDateFormat;
import java.util.List;

/** The new coupons of the coupon pop-up: title, value and expiry date, without actions. */
public class CouponAdapter2 extends RecyclerView.Adapter<CouponAdapter2.Holder> {
    private final Activity activity;
    private final List<Coupon> coupons;

    public CouponAdapter2(Activity activity, List<Coupon> coupons) {
        this.activity = activity;
        this.coupons = coupons;
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(activity).inflate(R.layout.coupon_pop_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // String.valueOf turns the discount into text whatever its numeric type, since setText
        // with a bare int would be read as a resource id. Expiry comes in epoch seconds, and times
        // 1000 gives the milliseconds that format expects; only the day part is shown after the
        // prefix.
        Coupon coupon = coupons.get(position);
        ((TextView) holder.itemView.findViewById(R.id.coupon_title)).setText(coupon.getTitle());
        ((TextView) holder.itemView.findViewById(R.id.coupon_value)).setText(String.valueOf(coupon.getProduct_discount_value()));
        ((TextView) holder.itemView.findViewById(R.id.coupon_time)).setText("有效期至 " + new SimpleDateFormat("yyyy-MM-dd").format(coupon.getExpired_at() * 1000L));
    }

    @Override
    public int getItemCount() {
        return coupons.size();
    }
}
