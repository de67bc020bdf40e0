/*
 * Builds the reader's display configuration and restores the user's display state. loadConfig
 * tries the active package's reader-setting.json first, then the bundled JSON, and finally a
 * built-in minimal config. parseConfig turns the JSON into option lists, skipping malformed
 * entries and making sure each list has a default. loadUserState reads the cached state from the
 * "reader_display" preferences and checks every id against the config. It then uses the
 * user-selected flag to decide whether to keep the saved theme, and replaces font ids that are
 * unusable on Android. Theme overrides are stored as one JSON map under a separate key and
 * rewritten whole on each save or clear.
 */
package com.evvabex.activity.activity.reader

import android.content.Context
import android.content.SharedPreferences
import com.evvabex.activity.activity.reader.pkg.ReaderPackageRepository
import com.evvabex.activity.utils.Logger
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.File
import java.lang.reflect.Type

object ReaderDisplayRepository {

    private const val SP_FILE = "reader_display"
    private const val KEY_USER_STATE = "user_state_json"
    private const val KEY_USER_SELECTED_THEME = "user_selected_theme"
    private const val KEY_THEME_OVERRIDES = "theme_overrides_json"
    private const val PKG_SETTING_FILE = "reader-setting.json"
    private const val TAG = "ReaderDisplayRepository"

    private val gson = Gson()

    // display_xx 字段后缀与 locale 键的映射
    private val DISPLAY_LOCALE_MAPPINGS = listOf(
        "en" to "en",
        "ja" to "ja",
        "ko" to "ko",
        "zh_tw" to "zh_tw"
    )

    /**
     * Used only when the bundled JSON cannot be read or parsed. It holds one option per list, each
     * flagged as the default, so default lookups always find something.
     */
    private val fallbackConfig: ReaderDisplayConfig by lazy {
        val defaultFont = FontOption(
            id = "font_system_default",
            display = "系统默认",
            fontFamily = "sans-serif",
            supportPlatform = setOf("android", "ios")
        )
        ReaderDisplayConfig(
            fontScales = listOf(FontScaleOption("font_scale_100", "默认(100%)", 1.0f, true)),
            fonts = listOf(defaultFont),
            lineHeights = listOf(LineHeightOption("line_height_140", "默认(1.4倍)", 1.4f, true)),
            pageMargins = listOf(PageMarginOption("page_margin_100", "100%", 1.0f, true)),
            themes = listOf(
                ThemePreset(
                    id = "default",
                    displayName = "默认主题",
                    displayIcon = "",
                    sourceFontId = defaultFont.id,
                    targetFontId = defaultFont.id,
                    lightDefault = true
                )
            )
        )
    }

    /**
     * Any failure in the package path (no package directory, no setting file, or a parse error)
     * falls through to the assets. Parse failures there end in fallbackConfig rather than an
     * exception.
     */
    fun loadConfig(context: Context): ReaderDisplayConfig {
        val appContext = context.applicationContext
        val packageConfig = loadPackageConfig(appContext)
        if (packageConfig != null) {
            return packageConfig
        }
        return loadAssetConfig(appContext)
    }

    private fun loadPackageConfig(context: Context): ReaderDisplayConfig? {
        val packageDir = ReaderPackageRepository.currentPackageDir(context) ?: return null
        val settingFile = File(packageDir, PKG_SETTING_FILE)
        if (!settingFile.exists()) return null
        // The require checks in parseConfig also throw, so a package config with an empty required
        // list is rejected here, and the assets are used instead.
        return try {
            parseConfig(settingFile.readText())
        } catch (t: Exception) {
            Logger.d(TAG, "loadPackageConfig parse failed, fallback to assets, err=${t.message}")
            null
        }
    }

    fun loadAssetConfig(context: Context): ReaderDisplayConfig {
        return try {
            // A null result is turned into an exception so that a missing file and a malformed
            // file both end in the same catch.
            val json = ReaderPackageRepository.readBundledSettingJson(context)
                ?: throw IllegalStateException("bundled reader-setting.json unavailable")
            parseConfig(json)
        } catch (t: Exception) {
            Logger.d(TAG, "loadAssetConfig failed, use minimal fallback, err=${t.message}")
            fallbackConfig
        }
    }

    /**
     * fontFamily is parsed before themes because each theme's font ids are resolved against that
     * list.
     */
    private fun parseConfig(json: String): ReaderDisplayConfig {
        // Gson returns null for empty input, which is turned into an exception so the caller falls
        // back.
        val root = gson.fromJson(json, JsonObject::class.java) ?: throw IllegalStateException("config json empty")
        // When "default" is absent or JSON null, it reads as false. ensureDefaultFontScale then
        // picks a default if none is flagged.
        val fontScale = parseList(root, "fontScale") {
            FontScaleOption(
                id = it.get("id").asString,
                display = it.get("display").asString,
                value = it.get("value").asFloat,
                default = it.get("default")?.let { v -> if (v.isJsonNull) null else v.asBoolean } ?: false
            )
        }.ensureDefaultFontScale()
        // "fonts" is tried only when "fontFamily" yields no valid entries. A "system" entry is
        // then added if absent, so this list is never empty.
        val fontFamily = parseList(root, "fontFamily") { parseFontOption(it) }
            .ifEmpty { parseList(root, "fonts") { parseFontOption(it) } }
            .ensureSystemDefaultFont()
        // If no line height is flagged as the default, the first one becomes the default.
        val lineHeight = parseList(root, "lineHeight") {
            LineHeightOption(
                id = it.get("id").asString,
                display = it.get("display").asString,
                value = it.get("value").asFloat,
                default = it.get("default")?.let { v -> if (v.isJsonNull) null else v.asBoolean } ?: false
            )
        }.ensureDefaultFlag(
            predicate = { it.default },
            transform = { item, flag -> item.copy(default = flag) }
        )
        // The value goes through parseFloatLike, so a string such as "100%" is accepted and reads
        // as 100.0.
        val pageMargin = parseList(root, "pageMargin") {
            PageMarginOption(
                id = it.get("id").asString,
                display = it.get("display").asString,
                value = parseFloatLike(it, "value"),
                default = it.get("default")?.let { v -> if (v.isJsonNull) null else v.asBoolean } ?: false
            )
        }.ensureDefaultFlag(
            predicate = { it.default },
            transform = { item, flag -> item.copy(default = flag) }
        )
        // nightDefault is read first because parseColorScheme falls back to it when colorScheme is
        // missing.
        val themes = parseList(root, "themes") { theme ->
            val nightDefault = parseBooleanField(theme, "nightDefault")
            ThemePreset(
                id = theme.get("id").asString,
                displayName = theme.get("displayName").asString,
                displayIcon = theme.get("displayIcon")?.let { v -> if (v.isJsonNull) null else v.asString }.orEmpty(),
                sourceFontId = parseThemeFontId(theme, "sourceFontId", fontFamily, true),
                targetFontId = parseThemeFontId(theme, "targetFontId", fontFamily, false),
                lightDefault = parseBooleanField(theme, "lightDefault"),
                nightDefault = nightDefault,
                colorScheme = parseColorScheme(theme, nightDefault)
            )
        }
        // These throw IllegalArgumentException, which the callers' catch(Exception) handles. A
        // file whose theme entries are all malformed is therefore rejected as a whole.
        require(themes.isNotEmpty()) { "themes is empty" }
        require(fontScale.isNotEmpty()) { "fontScale is empty" }
        require(fontFamily.isNotEmpty()) { "fontFamily is empty" }
        require(lineHeight.isNotEmpty()) { "lineHeight is empty" }
        require(pageMargin.isNotEmpty()) { "pageMargin is empty" }
        return ReaderDisplayConfig(
            fontScales = fontScale,
            fonts = fontFamily,
            lineHeights = lineHeight,
            pageMargins = pageMargin,
            themes = themes
        )
    }

    /**
     * A missing or null field gives an empty list. A present but non-array value throws outside
     * the try and fails the whole parse. An element that throws in factory, including a non-object
     * element, is skipped, as is a null result. The order of the remaining elements is kept.
     */
    private inline fun <T : Any> parseList(root: JsonObject, field: String, factory: (JsonObject) -> T?): List<T> {
        val array = root.get(field)?.takeIf { !it.isJsonNull }?.asJsonArray ?: return emptyList()
        val result = mutableListOf<T>()
        for (item in array) {
            val parsed = try {
                factory(item.asJsonObject)
            } catch (e: Exception) {
                // ignore malformed nodes
                null
            }
            parsed?.let { result.add(it) }
        }
        return result
    }

    /**
     * Reading a missing "display" or "id" throws, so parseList drops the whole font.
     */
    private fun parseFontOption(json: JsonObject): FontOption {
        val display = json.get("display").asString

        // fonts 字段：本地字体文件信息列表
        val fontsArray = json.get("fonts")?.takeIf { !it.isJsonNull }?.asJsonArray
        // This is null when "fonts" is absent. Otherwise it is a list from which unreadable
        // entries have been skipped, so it may be empty.
        val legacyFontsNullable: ArrayList<LocalFontInfo>? = fontsArray?.let { arr ->
            val list = ArrayList<LocalFontInfo>()
            for (el in arr) {
                val info = try {
                    val fontJson = el.asJsonObject
                    LocalFontInfo(
                        filePath = fontJson.get("filePath").asString,
                        fontWeight = fontJson.get("fontWeight")?.takeIf { !it.isJsonNull }?.asString
                    )
                } catch (e: Exception) {
                    null
                }
                info?.let { list.add(it) }
            }
            list
        }

        val id = json.get("id").asString
        // A blank or null "value" falls back to "fontFamily". If both are missing, the font is
        // dropped.
        val value = parseStringField(json, "value")
            ?: parseStringField(json, "fontFamily")
            ?: throw IllegalStateException("font value missing")

        // displays：从 display_xx 字段提取各 locale 的显示名称
        val displayMap = parseDisplayLocales(json)

        // support / supportPlatform：默认全平台
        val supportSet = parseStringSet(json, "support", FontOption.SUPPORT_ALL)
        // Platform names are lowercased. A non-array value, or one with unreadable elements, falls
        // back to the given default set.
        val supportPlatformSet = parseStringSet(json, "supportPlatform", FontOption.SUPPORT_PLATFORM_ALL)

        // bundleFontFiles：优先用显式字段，否则从 fonts 文件名推导
        val bundleArray = json.get("bundleFontFiles")?.takeIf { !it.isJsonNull }?.asJsonArray
        // An explicit bundleFontFiles array wins. Otherwise file names come from the fonts
        // entries, for example "fonts/a/Foo.ttf" gives "Foo.ttf". A non-string element in the
        // explicit array throws and drops the font.
        val bundleFontFiles = bundleArray?.let { arr ->
            arr.map { it.asString }
        } ?: legacyFontsNullable?.map { it.filePath.substringAfterLast('/') }

        return FontOption(
            id = id,
            display = display,
            fontFamily = value,
            displayLocales = displayMap,
            support = supportSet,
            supportPlatform = supportPlatformSet,
            bundleFontFiles = bundleFontFiles,
            fonts = legacyFontsNullable
        )
    }

    /** 从 display_xx 字段提取显示 locale 名称映射 */
    private fun parseDisplayLocales(json: JsonObject): Map<String, String> {
        // Each display_<suffix> field that holds a non-blank string is stored under its locale
        // key. Missing, null, blank or non-string values are skipped, for example display_zh_tw
        // maps to "zh_tw".
        val result = mutableMapOf<String, String>()
        for ((suffix, locale) in DISPLAY_LOCALE_MAPPINGS) {
            val displayValue = json.get("display_$suffix")?.takeIf { !it.isJsonNull }
                ?.let { runCatching { it.asString }.getOrNull() }
                ?.takeIf { !it.isBlank() }
                ?: continue
            result[locale] = displayValue
        }
        return result
    }

    /**
     * Numeric JSON values are returned directly. For strings, the first number match is used, for
     * example "margin 1.5x" gives 1.5, while "abc" throws and the entry is dropped.
     */
    private fun parseFloatLike(json: JsonObject, field: String): Float {
        val element = json.get(field)?.takeIf { !it.isJsonNull } ?: throw IllegalStateException("$field missing")
        if (element.isJsonPrimitive && element.asJsonPrimitive.isNumber) {
            return element.asFloat
        }
        // 字符串值：提取其中的第一个数字
        val raw = element.asString
        return FLOAT_IN_STRING.find(raw)?.value?.toFloatOrNull()
            ?: throw IllegalStateException("$field is not numeric: $raw")
    }

    /**
     * Returns null for a field that is absent, JSON null, blank, or unreadable by asString.
     */
    private fun parseStringField(json: JsonObject, field: String): String? {
        return json.get(field)?.takeIf { !it.isJsonNull }?.let { el ->
            runCatching { el.asString }.getOrNull()
        }?.takeIf { !it.isBlank() }
    }

    private fun parseStringSet(json: JsonObject, field: String, default: Set<String>): Set<String> {
        val element = json.get(field)?.takeIf { !it.isJsonNull } ?: return default
        return runCatching {
            element.asJsonArray.map { it.asString.lowercase() }.toSet()
        }.getOrDefault(default)
    }

    /**
     * An explicit "dark" or "light" wins, in any letter case. Anything else is derived from
     * nightDefault.
     */
    private fun parseColorScheme(json: JsonObject, nightDefault: Boolean): String {
        return when (parseStringField(json, "colorScheme")?.lowercase()) {
            "dark" -> "dark"
            "light" -> "light"
            else -> if (nightDefault) "dark" else "light"
        }
    }

    /**
     * Absent, null or unreadable values read as false.
     */
    private fun parseBooleanField(json: JsonObject, field: String): Boolean =
        json.get(field)?.takeIf { !it.isJsonNull }?.let { el ->
            runCatching { el.asBoolean }.getOrNull()
        } ?: false

    /**
     * Resolution order: first, the first candidate id that exists in fontOptions and suits Android
     * on this side. Next, the side's system default. Last, the first candidate even if it is
     * unknown. For example, with ["a","b"] where only b suits this side, the result is b.
     */
    private fun parseThemeFontId(
        json: JsonObject,
        field: String,
        fontOptions: List<FontOption>,
        forSource: Boolean
    ): String {
        val candidates = parseIdCandidates(json, field)
        val firstValid = candidates.firstOrNull { fontId ->
            fontOptions.firstOrNull { it.id == fontId }?.let { isAvailableForAndroidSide(it, forSource) } == true
        }
        if (firstValid != null) return firstValid

        systemDefaultFontId(fontOptions, forSource)?.let { return it }

        // This step is reached only when no font suits this side. parseIdCandidates has already
        // removed blank ids, so this takes the first candidate.
        return candidates.firstOrNull { !it.isBlank() }
            ?: throw IllegalStateException("$field empty")
    }

    /**
     * Accepts a single string or an array. Non-string array elements are dropped. A missing field
     * throws, which drops the theme.
     */
    private fun parseIdCandidates(json: JsonObject, field: String): List<String> {
        val element = json.get(field)?.takeIf { !it.isJsonNull } ?: throw IllegalStateException("$field missing")
        val raw = when {
            element.isJsonArray -> element.asJsonArray.mapNotNull { asStringOrNull(it) }
            else -> listOf(element.asString)
        }
        return raw.filterNot { it.isBlank() }
    }

    private fun asStringOrNull(element: JsonElement): String? = runCatching { element.asString }.getOrNull()

    /**
     * A font must pass the Android check and then the source-side or target-side check.
     */
    private fun isAvailableForAndroidSide(font: FontOption, forSource: Boolean): Boolean {
        if (!font.isForAndroid()) return false
        return if (forSource) font.isForSource() else font.isForTarget()
    }

    /**
     * Saved state that passes validation is kept. If the user selected a theme, the state is used
     * as it is. Otherwise it keeps its other settings but takes the default theme and fonts for
     * day or night. Without saved state, the preset for the default theme is used. Every path ends
     * in the Android font sanitizing.
     */
    fun loadUserState(
        context: Context,
        config: ReaderDisplayConfig,
        isNight: Boolean
    ): ReaderDisplayState {
        val prefs = context.applicationContext.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE)
        val cached = prefs.getString(KEY_USER_STATE, null)
        val userState = cached?.let {
            // A blank cached string counts as no saved state.
            if (it.isBlank()) null else try {
                val parsed: ReaderDisplayState? = gson.fromJson(it, ReaderDisplayState::class.java)
                // If any single id is unknown, the whole saved state is discarded, not just that
                // field.
                parsed?.takeIf { restored -> validateState(restored, config) }.also { validated ->
                    if (validated == null) {
                        Logger.d(TAG, "loadUserState: parsed state invalid, fallback to default theme")
                    }
                }
            } catch (e: Exception) {
                Logger.d(TAG, "loadUserState parse failed, err=${e.message}")
                null
            }
        }
        // This may write the flag on its first call, so it runs after the cache has been
        // validated.
        val userSelected = resolveUserSelectedTheme(prefs, userState)
        val resolved = when {
            userState != null && userSelected -> userState
            userState != null -> userState.applyDefaultTheme(config, isNight)
            else -> defaultStateFor(config, isNight)
        }
        return sanitizeStateForAndroid(resolved, config)
    }

    /**
     * The user-selected flag is not changed here; markUserSelectedTheme sets it separately.
     * apply() writes asynchronously, and serialization failures are only logged.
     */
    fun saveUserState(context: Context, state: ReaderDisplayState) {
        try {
            val data = gson.toJson(state)
            context.applicationContext.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_USER_STATE, data)
                .apply()
        } catch (t: Exception) {
            Logger.d(TAG, "saveUserState failed, err=${t.message}")
        }
    }

    fun loadThemeOverride(context: Context, themeId: String): ThemeDisplayOverride? {
        return loadThemeOverrides(context)[themeId]
    }

    /**
     * This is a read-modify-write of the whole map, which replaces any existing entry for themeId.
     */
    fun saveThemeOverride(context: Context, themeId: String, override: ThemeDisplayOverride) {
        val overrides = loadThemeOverrides(context).toMutableMap()
        overrides[themeId] = override
        persistThemeOverrides(context, overrides)
    }

    fun clearThemeOverride(context: Context, themeId: String) {
        val overrides = loadThemeOverrides(context).toMutableMap()
        // When nothing was stored for themeId, nothing is written.
        if (overrides.remove(themeId) == null) return
        persistThemeOverrides(context, overrides)
    }

    /**
     * An absent, blank or unreadable stored value gives an empty map. A later save then starts
     * from that empty map.
     */
    private fun loadThemeOverrides(context: Context): Map<String, ThemeDisplayOverride> {
        val raw = context.applicationContext.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE)
            .getString(KEY_THEME_OVERRIDES, null)
            ?: return emptyMap()
        if (raw.isBlank()) return emptyMap()
        return try {
            // The TypeToken subclass carries the generic Map<String, ThemeDisplayOverride> type
            // for Gson to deserialize into.
            val type: Type = ThemeOverridesTypeToken().type
            gson.fromJson<Map<String, ThemeDisplayOverride>>(raw, type) ?: emptyMap()
        } catch (e: Exception) {
            Logger.d(TAG, "loadThemeOverrides parse failed, err=${e.message}")
            emptyMap()
        }
    }

    private fun persistThemeOverrides(context: Context, overrides: Map<String, ThemeDisplayOverride>) {
        try {
            context.applicationContext.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_THEME_OVERRIDES, gson.toJson(overrides))
                .apply()
        } catch (e: Exception) {
            Logger.d(TAG, "persistThemeOverrides failed, err=${e.message}")
        }
    }

    /**
     * If the flag has never been written, it defaults to whether a valid cached state exists, and
     * that value is persisted. For example, a valid cache with no flag gives true, and the saved
     * theme is kept from then on.
     */
    private fun resolveUserSelectedTheme(prefs: SharedPreferences, cachedState: ReaderDisplayState?): Boolean {
        return if (prefs.contains(KEY_USER_SELECTED_THEME)) {
            prefs.getBoolean(KEY_USER_SELECTED_THEME, false)
        } else {
            val fallback = cachedState != null
            prefs.edit().putBoolean(KEY_USER_SELECTED_THEME, fallback).apply()
            fallback
        }
    }

    fun markUserSelectedTheme(context: Context) {
        context.applicationContext.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_USER_SELECTED_THEME, true)
            .apply()
    }

    /**
     * Returns the preset state for the config's default theme for day or night.
     */
    private fun defaultStateFor(config: ReaderDisplayConfig, isNight: Boolean): ReaderDisplayState {
        val theme = config.defaultTheme(isNight)
        return ReaderDisplayModelsKt.presetForTheme(ReaderDisplayState.Companion, theme, config)
    }

    /**
     * Keeps the font scale, line height and page margin, but takes the theme and both font ids
     * from the default theme's preset.
     */
    private fun ReaderDisplayState.applyDefaultTheme(config: ReaderDisplayConfig, isNight: Boolean): ReaderDisplayState {
        val theme = config.defaultTheme(isNight)
        val preset = ReaderDisplayModelsKt.presetForTheme(ReaderDisplayState.Companion, theme, config)
        return copy(
            themeId = theme.id,
            sourceFontId = preset.sourceFontId,
            targetFontId = preset.targetFontId
        )
    }

    /**
     * The same instance is returned when both font ids are already acceptable. A change is logged
     * only when it happens.
     */
    private fun sanitizeStateForAndroid(state: ReaderDisplayState, config: ReaderDisplayConfig): ReaderDisplayState {
        val sanitizedSource = config.sanitizeFontIdForAndroid(state.sourceFontId, isSourceFont = true)
        val sanitizedTarget = config.sanitizeFontIdForAndroid(state.targetFontId, isSourceFont = false)
        if (sanitizedSource == state.sourceFontId && sanitizedTarget == state.targetFontId) {
            return state
        }
        Logger.d(
            TAG,
            "sanitizeStateForAndroid source=${state.sourceFontId}→$sanitizedSource target=${state.targetFontId}→$sanitizedTarget"
        )
        return state.copy(
            sourceFontId = sanitizedSource,
            targetFontId = sanitizedTarget
        )
    }

    /**
     * When nothing is flagged, only the first item becomes the default. For example, [a,b,c] gives
     * a=true and b,c=false. An empty list is unchanged.
     */
    private fun <T> List<T>.ensureDefaultFlag(predicate: (T) -> Boolean, transform: (T, Boolean) -> T): List<T> {
        if (isEmpty()) return this
        if (any { predicate(it) }) return this
        return mapIndexed { index, item -> transform(item, index == 0) }
    }

    /**
     * Among the fonts usable on this side, id "system" is preferred, then the first usable font.
     * Null is returned if none is usable.
     */
    private fun systemDefaultFontId(fontOptions: List<FontOption>, forSource: Boolean): String? {
        val available = fontOptions.filter { isAvailableForAndroidSide(it, forSource) }
        return available.firstOrNull { it.id == "system" }?.id
            ?: available.firstOrNull()?.id
    }

    private fun List<FontScaleOption>.ensureDefaultFontScale(): List<FontScaleOption> {
        if (isEmpty()) return this
        if (any { it.default }) return this
        // For example, values [0.9,1.0,1.2] with no default and no "font_scale_100" id make index
        // 1 the default. With no match, index 0 becomes the default.
        val targetIndex = indexOfFirst { it.id == "font_scale_100" || it.value == 1.0f }.takeIf { it >= 0 } ?: 0
        return mapIndexed { index, option ->
            option.copy(default = index == targetIndex)
        }
    }


    /**
     * The added "system" font is placed first, so it precedes the configured fonts.
     */
    private fun List<FontOption>.ensureSystemDefaultFont(): List<FontOption> {
        if (any { it.id == "system" }) return this
        val systemFont = FontOption(
            id = "system",
            display = "系统默认",
            fontFamily = "system",
            support = FontOption.SUPPORT_ALL,
            supportPlatform = FontOption.SUPPORT_PLATFORM_ALL
        )
        return listOf(systemFont) + this
    }

    /**
     * Every id the state refers to must exist in the config, or the state is rejected.
     */
    private fun validateState(state: ReaderDisplayState, config: ReaderDisplayConfig): Boolean {
        config.theme(state.themeId) ?: return false
        config.fontScale(state.fontScaleId) ?: return false
        config.font(state.sourceFontId) ?: return false
        config.font(state.targetFontId) ?: return false
        config.lineHeight(state.lineHeightId) ?: return false
        config.pageMargin(state.pageMarginId) ?: return false
        return true
    }

    /**
     * This matches an optional minus sign, digits and an optional fraction; exponents are not
     * matched.
     */
    private val FLOAT_IN_STRING = Regex("-?\\d+(?:\\.\\d+)?")

}
