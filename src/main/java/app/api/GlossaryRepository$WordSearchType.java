package app.api;

import com.evvabex.activity.model.WordSearchResponse;
import com.google.gson.reflect.TypeToken;

/**
 * Type token for the word fuzzy search response.
 */
public final class GlossaryRepository$WordSearchType extends TypeToken<WordSearchResponse> {
    GlossaryRepository$WordSearchType() {
    }
}
