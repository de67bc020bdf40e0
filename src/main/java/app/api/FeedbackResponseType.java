/*
 * Gson type token reading submitFeedback replies as a TranslationFeedbackResponse.
 */
package app.api;

import com.evvabex.activity.model.TranslationFeedbackResponse;
import com.google.gson.reflect.TypeToken;

public final class FeedbackResponseType extends TypeToken<TranslationFeedbackResponse> {
}
