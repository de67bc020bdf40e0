/*
 * Captures the generic type ArrayList<WebContainerTabInfo> so Gson can deserialize the stored tab
 * list.
 */
package com.evvabex.activity.utils;

import com.evvabex.activity.model.WebContainerTabInfo;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public final class WebContainerTabListType extends TypeToken<ArrayList<WebContainerTabInfo>> {

    WebContainerTabListType() {
    }
}
