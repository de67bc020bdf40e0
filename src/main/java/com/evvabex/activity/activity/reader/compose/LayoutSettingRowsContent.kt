/*
 * Renders layout options from config and state and sends every edit back through onAction as a
 * DisplayAction. The sheet changes only after the caller applies the action and recomposes with
 * new state. Two popup rows choose an id from lists in config, and two switch rows toggle boolean
 * flags in state.
 */
package com.evvabex.activity.activity.reader.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.evvabex.activity.R
import com.evvabex.activity.activity.reader.ReaderDisplayConfig
import com.evvabex.activity.activity.reader.ReaderDisplayState

// Line height, page margin, first-line indent and both-ends alignment rows of the display settings sheet.
@Composable
internal fun OtherSettingsCardContent(
    config: ReaderDisplayConfig,
    state: ReaderDisplayState,
    onAction: (DisplayAction) -> Unit,
) {
        // The value shown is the display text of the line height entry whose id matches
        // state.lineHeightId; if nothing matches, the row shows no text.
        SettingPopupRow(
            title = stringResource(R.string.reader_display_line_height),
            value = config.lineHeight(state.lineHeightId)?.display.orEmpty(),
            options = remember(config) {
                // Mapping to DisplayOption is remembered per config instance, so changing state
                // never rebuilds this list.
                config.lineHeights.map { DisplayOption(it.id, it.display) }
            },
            selectedId = state.lineHeightId,
            onSelect = { onAction(DisplayAction.SetLineHeight(it)) },
        )
        SettingDivider()
        // The page margin row follows the same lookup by id; picking an option dispatches
        // SetPageMargin with that option's id.
        SettingPopupRow(
            title = stringResource(R.string.reader_display_page_margin),
            value = config.pageMargin(state.pageMarginId)?.display.orEmpty(),
            options = remember(config) {
                config.pageMargins.map { DisplayOption(it.id, it.display) }
            },
            selectedId = state.pageMarginId,
            onSelect = { onAction(DisplayAction.SetPageMargin(it)) },
        )
        SettingDivider()
        // The switch sends the requested checked value in the action, but it keeps showing
        // state.firstLineIndent until the caller updates state.
        SettingSwitchRow(
            title = stringResource(R.string.reader_display_first_line_indent),
            checked = state.firstLineIndent,
            onCheckedChange = { onAction(DisplayAction.SetFirstLineIndent(it)) },
        )
        SettingDivider()
        // Both-ends alignment is set the same way, independently of first-line indent.
        SettingSwitchRow(
            title = stringResource(R.string.reader_display_both_ends_alignment),
            checked = state.bothEndsAlignment,
            onCheckedChange = { onAction(DisplayAction.SetBothEndsAlignment(it)) },
        )
}
