/*
 * Helpers for reader display settings: they build the default state a theme implies, compare a
 * state against it, and turn a state into a JSON object of ids. presetForTheme is the shared
 * baseline, and isCustomizedForTheme rebuilds it on every call.
 */
package com.evvabex.activity.activity.reader;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class ReaderDisplayModelsKt {
    /**
     * Returns true only when the source or target font id differs from the preset's. A state that
     * changes only scale, line height, margin, indent or alignment still returns false.
     */
    public static final boolean isCustomizedForTheme(ReaderDisplayState state, ThemePreset theme, ReaderDisplayConfig config) {
        Intrinsics.checkNotNullParameter(state, "<this>");
        Intrinsics.checkNotNullParameter(theme, "theme");
        Intrinsics.checkNotNullParameter(config, "config");
        ReaderDisplayState preset = presetForTheme(ReaderDisplayState.Companion, theme, config);
        return !Intrinsics.areEqual(state.getSourceFontId(), preset.getSourceFontId()) ||
                !Intrinsics.areEqual(state.getTargetFontId(), preset.getTargetFontId());
    }

    public static final ReaderDisplayState presetForTheme(ReaderDisplayState.Companion companion, ThemePreset theme, ReaderDisplayConfig config) {
        Intrinsics.checkNotNullParameter(companion, "<this>");
        Intrinsics.checkNotNullParameter(theme, "theme");
        Intrinsics.checkNotNullParameter(config, "config");
        // Theme fonts pass through config.sanitizeFontIdForAndroid, with true for the source font
        // and false for the target. Scale, line height and margin come from config defaults, and
        // the two trailing flags start as false.
        return new ReaderDisplayState(
                theme.getId(),
                config.defaultFontScaleId(),
                config.sanitizeFontIdForAndroid(theme.getSourceFontId(), true),
                config.sanitizeFontIdForAndroid(theme.getTargetFontId(), false),
                config.defaultLineHeightId(),
                config.defaultPageMarginId(),
                false,
                false
        );
    }

    /**
     * Each key mirrors one getter of the state, so the payload carries the same ids the state
     * holds, with the two flags stored as JSON booleans.
     */
    public static final JSONObject toIdPayload(ReaderDisplayState state) throws org.json.JSONException {
        Intrinsics.checkNotNullParameter(state, "<this>");
        JSONObject payload = new JSONObject()
                .put("themeId", state.getThemeId())
                .put("fontScaleId", state.getFontScaleId())
                .put("sourceFontId", state.getSourceFontId())
                .put("targetFontId", state.getTargetFontId())
                .put("lineHeightId", state.getLineHeightId())
                .put("pageMarginId", state.getPageMarginId())
                .put("firstLineIndent", state.getFirstLineIndent())
                .put("bothEndsAlignment", state.getBothEndsAlignment());
        Intrinsics.checkNotNullExpressionValue(payload, "put(...)");
        return payload;
    }
}
