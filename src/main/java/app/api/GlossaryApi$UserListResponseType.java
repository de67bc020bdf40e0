package app.api;

import com.evvabex.activity.model.AIGlossaryPrivateDictListResponse;
import com.google.gson.reflect.TypeToken;

/**
 * Type token for the user dictionary list response.
 */
public final class GlossaryApi$UserListResponseType extends TypeToken<AIGlossaryPrivateDictListResponse> {
}
