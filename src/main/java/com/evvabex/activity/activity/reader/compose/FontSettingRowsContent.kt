/*
 * Shows the source and target font names, found by id in config, and offers each font list as
 * popup options. Every choice goes back to the caller as a DisplayAction, so the rows never change
 * state themselves. A font id that config cannot resolve shows no text. The restore row is enabled
 * only when fontCustomized is true.
 */
package com.evvabex.activity.activity.reader.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.evvabex.activity.R
import com.evvabex.activity.activity.reader.ReaderDisplayConfig
import com.evvabex.activity.activity.reader.ReaderDisplayState

// Source font, target font and "restore theme font" rows of the display settings sheet.
@Composable
internal fun DisplaySettingsCardContent(
    config: ReaderDisplayConfig,
    state: ReaderDisplayState,
    onAction: (DisplayAction) -> Unit,
    fontCustomized: Boolean,
) {
        SettingPopupRow(
            title = stringResource(R.string.reader_display_source_font),
            value = config.font(state.sourceFontId)?.display.orEmpty(),
            options = remember(config) {
                // The option list is rebuilt only when config changes, not when the selection
                // changes; the current choice is passed separately through selectedId.
                config.sourceFonts().map { DisplayOption(it.id, it.display) }
            },
            selectedId = state.sourceFontId,
            onSelect = { onAction(DisplayAction.SetSourceFont(it)) },
        )
        SettingDivider()
        // The target font row uses the same id lookup and caching as the source row but dispatches
        // SetTargetFont, so the two selections stay independent.
        SettingPopupRow(
            title = stringResource(R.string.reader_display_target_font),
            value = config.font(state.targetFontId)?.display.orEmpty(),
            options = remember(config) {
                config.targetFonts().map { DisplayOption(it.id, it.display) }
            },
            selectedId = state.targetFontId,
            onSelect = { onAction(DisplayAction.SetTargetFont(it)) },
        )
        SettingDivider()
        // Clicking dispatches RestoreThemeDefaults; what that resets depends on whoever handles
        // the action.
        RestoreThemeFontRow(
            enabled = fontCustomized,
            onClick = {
                onAction(DisplayAction.RestoreThemeDefaults)
            },
        )
}
