package com.evvabex.activity.activity;

import com.evvabex.activity.model.GlossaryEntry;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * This subclass captures the generic type List<? extends GlossaryEntry>, so Gson builds
 * GlossaryEntry elements and not raw maps.
 */
public final class GlossaryEntryListType extends TypeToken<List<? extends GlossaryEntry>> {
    GlossaryEntryListType() {
        // Reflection-based TypeToken subclass used for Gson list deserialization.
    }
}
