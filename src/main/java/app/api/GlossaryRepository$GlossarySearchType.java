package app.api;

import com.evvabex.activity.model.GlossarySearchResponse;
import com.google.gson.reflect.TypeToken;

/**
 * Type token for the glossary fuzzy search response.
 */
public final class GlossaryRepository$GlossarySearchType extends TypeToken<GlossarySearchResponse> {
    GlossaryRepository$GlossarySearchType() {
    }
}
