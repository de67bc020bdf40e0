package app.api;

import com.evvabex.activity.model.Glossary;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Type token for a glossary list given as a JSON array.
 */
public final class GlossaryApi$GlossaryListType extends TypeToken<List<Glossary>> {
    GlossaryApi$GlossaryListType() {
    }
}
