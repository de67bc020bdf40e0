/*
 * Supplies Gson the full generic type of the stored theme-override map.
 */
package com.evvabex.activity.activity.reader

import com.google.gson.reflect.TypeToken

internal class ThemeOverridesTypeToken : TypeToken<Map<String, ThemeDisplayOverride>>()
