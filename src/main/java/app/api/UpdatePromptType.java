/*
 * Gson type token reading updatePrompt replies as a TranslationStyleModel.
 */
package app.api;

import com.evvabex.activity.model.TranslationStyleModel;
import com.google.gson.reflect.TypeToken;

public final class UpdatePromptType extends TypeToken<TranslationStyleModel> {
}
