package app.api;

import com.evvabex.activity.model.AIGlossarySimpleResponse;
import com.google.gson.reflect.TypeToken;

/**
 * Type token for the add-entry response.
 */
public final class GlossaryApi$SimpleResponseType extends TypeToken<AIGlossarySimpleResponse> {
}
