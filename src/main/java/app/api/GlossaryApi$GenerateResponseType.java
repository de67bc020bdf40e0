package app.api;

import com.evvabex.activity.model.AIGlossaryGenerateResponse;
import com.google.gson.reflect.TypeToken;

/**
 * Type token for the AI generate start response.
 */
public final class GlossaryApi$GenerateResponseType extends TypeToken<AIGlossaryGenerateResponse> {
}
