/*
 * Gson type token reading createPrompt replies as one TranslationStyleModel.
 */
package app.api;

import com.evvabex.activity.model.TranslationStyleModel;
import com.google.gson.reflect.TypeToken;

public final class StyleModelType extends TypeToken<TranslationStyleModel> {
}
