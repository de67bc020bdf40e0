package app.api;

import com.evvabex.activity.model.AIGlossaryGenerateResponse;
import com.google.gson.reflect.TypeToken;

/**
 * Status polling reuses the generate response model.
 */
public final class GlossaryApi$GenerateStatusType extends TypeToken<AIGlossaryGenerateResponse> {
}
