/*
 * Hands the banner library a new BannerImageHolder each time it asks, so no holder is shared
 * between pages.
 */
package adapter;

import com.ms.banner.holder.HolderCreator;

import app.adapter.BannerImageHolder;

/** Gives the operation banner carousel one BannerImageHolder per page. */
public class OperationBannerHolderCreator implements HolderCreator<BannerImageHolder> {
    @Override
    public BannerImageHolder createViewHolder() {
        return new BannerImageHolder();
    }
}
