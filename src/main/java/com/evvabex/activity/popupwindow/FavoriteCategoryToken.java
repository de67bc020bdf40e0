/*
 * Gson type token that lets the fetched category JSON array be parsed into a List of MyCollection.
 */
package com.evvabex.activity.popupwindow;

import com.evvabex.activity.model.MyCollection;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class FavoriteCategoryToken extends TypeToken<List<? extends MyCollection>> {
    FavoriteCategoryToken() {
    }
}
