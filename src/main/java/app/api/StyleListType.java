/*
 * Gson type token reading listPrompts replies as a TranslationStyleModel list.
 */
package app.api;

import com.evvabex.activity.model.TranslationStyleModel;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class StyleListType extends TypeToken<List<TranslationStyleModel>> {
}
