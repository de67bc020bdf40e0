/*
 * Wraps a WebWorkBean as an expandable group item whose children are its successfully saved
 * chapters. The filtered list is built once, in the constructor. Later changes to the work's
 * chapter list, or calls to setWebWorkBean, do not refilter it; only setChapters replaces it.
 */
package com.evvabex.activity.model;

import expandable.ExpandableAdapter;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class WebWorkBeanWrapper implements ExpandableAdapter.ExpandableItem {
    public static final int $stable = 8;
    private List<WebChapterBean> chapters;
    private WebWorkBean webWorkBean;

    public WebWorkBeanWrapper(WebWorkBean webWorkBean) {
        Intrinsics.checkNotNullParameter(webWorkBean, "webWorkBean");
        this.webWorkBean = webWorkBean;
        // only chapters that were saved offline successfully are shown as children
        ArrayList arrayList = new ArrayList();
        for (WebChapterBean next : this.webWorkBean.getChapters()) {
            if (next.getSuccessOffline()) {
                arrayList.add(next);
            }
        }
        this.chapters = arrayList;
    }

    public final List<WebChapterBean> getChapters() {
        return this.chapters;
    }

    @Override
    public WebChapterBean getChildAt(int i) {
        // Returns null for any index at or past the end. A negative index still reaches List.get,
        // which throws IndexOutOfBoundsException.
        if (this.chapters.size() <= i) {
            return null;
        }
        return this.chapters.get(i);
    }

    @Override
    public int getChildCount() {
        return this.chapters.size();
    }

    public final WebWorkBean getWebWorkBean() {
        return this.webWorkBean;
    }

    @Override
    public boolean isExpandable() {
        // A work is expandable only when at least one chapter passed the filter.
        return !this.chapters.isEmpty();
    }

    public final void setChapters(List<WebChapterBean> list) {
        Intrinsics.checkNotNullParameter(list, "<set-?>");
        this.chapters = list;
    }

    public final void setWebWorkBean(WebWorkBean webWorkBean) {
        Intrinsics.checkNotNullParameter(webWorkBean, "<set-?>");
        this.webWorkBean = webWorkBean;
    }
}
