/*
 * Stand-in for the com.ms.banner carousel library (JitPack only, not on Maven Central): gives
 * Banner.setPages a new BannerViewHolder for each page.
 */
package com.ms.banner.holder;

public interface HolderCreator<VH extends BannerViewHolder> {
    VH createViewHolder();
}
