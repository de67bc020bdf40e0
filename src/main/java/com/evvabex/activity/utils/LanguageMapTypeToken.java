/*
 * Carries the List<SupportingLanguage> type for Gson when parsing the array picked from a keyed
 * object.
 */
package com.evvabex.activity.utils;

import com.evvabex.activity.model.SupportingLanguage;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class LanguageMapTypeToken extends TypeToken<List<SupportingLanguage>> {
    LanguageMapTypeToken() {
    }
}
