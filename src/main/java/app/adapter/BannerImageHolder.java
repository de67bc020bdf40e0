/*
 * Builds and fills one page of a banner carousel from an OperationEventBean.ResultBean. createView
 * inflates the page layout and keeps its image view. onBind casts the item and passes it to
 * bindBanner, which loads the image URI and wires the tap to tracking events and
 * BannerUtils.openBannerTarget.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.OperationEventBean;
import com.evvabex.activity.utils.BannerUtils;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.ms.banner.holder.BannerViewHolder;

public class BannerImageHolder implements BannerViewHolder {
    /**
     * Set by createView, so bindBanner needs createView to have run first on this holder.
     */
    private SimpleDraweeView imageView;

    @Override
    public View createView(Context context) {
        View v = LayoutInflater.from(context).inflate(R.layout.banner_item, null);
        imageView = (SimpleDraweeView) v.findViewById(R.id.iv_av_banner);
        return v;
    }

    @Override
    public void onBind(Context context, int position, Object data) {
        bindBanner(context, position, (OperationEventBean.ResultBean) data);
    }

    public void bindBanner(final Context context, int position, final OperationEventBean.ResultBean bean) {
        imageView.setImageURI(bean.getImage());
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                // Any exception from tracking or from opening the target is caught, so such a tap
                // just does nothing further.
                try {
                    DataTrackingUtil.trackEvent("click_promotion_banner", "target", bean.getTarget());
                    DataTrackingUtil.trackSimpleEvent("click_app_index_banner");
                    BannerUtils.openBannerTarget(context, bean.getTarget(), bean.getDesc(), BannerUtils.isTrueString(bean.getCanShare()));
                } catch (Exception ignore) {
                }
            }
        });
    }
}
