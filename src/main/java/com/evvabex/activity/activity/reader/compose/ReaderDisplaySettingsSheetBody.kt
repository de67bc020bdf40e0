/*
 * Builds the reader's display settings sheet as a fixed header above a scrolling column with theme
 * choices, a display settings card, font scale and other settings. Every choice becomes a
 * DisplayAction passed to onAction, while closing calls onDismiss. Apart from scroll position and
 * one remembered theme lookup, it holds no state; all values come from config and state.
 */
package com.evvabex.activity.activity.reader.compose

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.evvabex.activity.R
import com.evvabex.activity.activity.reader.ReaderDisplayConfig
import com.evvabex.activity.activity.reader.ReaderDisplayState
import com.evvabex.activity.activity.reader.ReaderDisplayModelsKt.isCustomizedForTheme

@Composable
internal fun ReaderDisplaySettingsSheetContent(
    config: ReaderDisplayConfig,
    state: ReaderDisplayState,
    onAction: (DisplayAction) -> Unit,
    onDismiss: () -> Unit
) {
    // The outer column is capped at 60% of the available height, so only the inner column scrolls.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.6f)
    ) {
        // The header sits outside the scrolling column, so the close button stays visible while
        // the settings scroll.
        HeaderRow(onClose = onDismiss)

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            ThemeSection(config, state, onSelect = { themeId -> onAction(DisplayAction.SelectTheme(themeId)) })

            Spacer(modifier = Modifier.height(24.dp))

            // The lookup reruns only when config or the selected theme id changes, and gives null
            // if no theme has that id.
            val currentTheme = remember(config, state.themeId) {
                config.themes.find { it.id == state.themeId }
            }
            // A missing theme counts as not customized, so the card gets false rather than null.
            val isCustomized = currentTheme?.let { isCustomizedForTheme(state, it, config) } == true
            SettingCard {
                DisplaySettingsCardContent(config, state, onAction, isCustomized)
            }

            Spacer(modifier = Modifier.height(32.dp))

            SectionTitle(title = stringResource(R.string.reader_display_other_settings))

            Spacer(modifier = Modifier.height(12.dp))

            FontScaleSection(config, state, onSelect = { scaleId -> onAction(DisplayAction.SetFontScale(scaleId)) })

            Spacer(modifier = Modifier.height(24.dp))

            SettingCard {
                OtherSettingsCardContent(config, state, onAction)
            }

            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}
