/*
 * Receives suggestion results for the input view and passes them on only while they still match
 * the text the view last requested, so stale responses are dropped.
 */
package com.evvabex.activity.view;

import android.text.TextUtils;

import java.util.ArrayList;

import app.network.SuggestionFetcher;

/**
 * 搜索结果回调
 */
public final class InputAssociationView$SearchResultCallback implements SuggestionFetcher.SuggestionListener {
    final InputAssociationView view;

    InputAssociationView$SearchResultCallback(InputAssociationView view) {
        this.view = view;
    }

    @Override
    public void onSuggestions(String prefix, ArrayList completeResults,
                              String searchType) {
        boolean prefixEqualText = hasSamePrefix(prefix);
        if (prefixEqualText) view.showResults(prefix, completeResults, searchType);
    }

    @Override
    public void onNoResults(String prefix, String searchType) {
        boolean prefixEqualText = hasSamePrefix(prefix);
        // LinkPath searchTpe为link的情况下，即使没有结果也不提示“无相关数据”
        if (prefixEqualText && !TextUtils.equals(searchType, "link")) {
            // A null search type is replaced, so the view always receives a non-null type for the
            // empty result.
            if (searchType == null) searchType = "noData";
            view.showResults(prefix, null, searchType);
        } else if (TextUtils.isEmpty(prefix)) {
            view.hideResults();
        } else if (TextUtils.equals(searchType, "link")) {
            view.hideResults();
        }
    }

    // 输入文字去掉首尾空白后与返回的前缀比较，不一致说明结果已过期
    private boolean hasSamePrefix(String prefix) {
        return TextUtils.equals(prefix, view.getInputText().trim());
    }
}
