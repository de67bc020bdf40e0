/*
 * Gson type token reading createShortcut replies as a single TranslateShortcuts.
 */
package app.api;

import com.evvabex.activity.model.TranslateShortcuts;
import com.google.gson.reflect.TypeToken;

public final class ShortcutType extends TypeToken<TranslateShortcuts> {
}
