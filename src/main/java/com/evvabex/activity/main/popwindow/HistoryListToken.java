/*
 * Captures the List<MyHistory> type so Gson can parse the history response into it.
 */
package com.evvabex.activity.main.popwindow;

import com.evvabex.activity.model.MyHistory;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class HistoryListToken extends TypeToken<List<MyHistory>> {
    HistoryListToken() {
    }
}
