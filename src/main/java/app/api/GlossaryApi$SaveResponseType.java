package app.api;

import com.evvabex.activity.model.AIGlossarySaveResponse;
import com.google.gson.reflect.TypeToken;

/**
 * Type token for the save-generated-glossary response.
 */
public final class GlossaryApi$SaveResponseType extends TypeToken<AIGlossarySaveResponse> {
}
