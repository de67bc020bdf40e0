/*
 * Gson type token reading listShortcuts replies as a list of TranslateShortcuts.
 */
package app.api;

import com.evvabex.activity.model.TranslateShortcuts;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class ShortcutListType extends TypeToken<List<TranslateShortcuts>> {
}
