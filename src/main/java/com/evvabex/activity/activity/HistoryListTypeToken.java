/*
 * Carries the generic list-of-search-history type that Gson needs to parse a JSON array.
 */
package com.evvabex.activity.activity;

import com.evvabex.activity.model.WebHistorySearch;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class HistoryListTypeToken extends TypeToken<List<? extends WebHistorySearch>> {
    HistoryListTypeToken() {
    }
}
