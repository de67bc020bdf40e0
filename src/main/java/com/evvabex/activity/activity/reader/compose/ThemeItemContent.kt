package com.evvabex.activity.activity.reader.compose

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

import com.evvabex.activity.activity.reader.ThemePreset

// One selectable card per theme; the card of the current theme is shown as selected.
internal fun LazyListScope.themeItems(
    themes: List<ThemePreset>,
    selectedThemeId: String,
    onSelect: (String) -> Unit
) {
    // Keying by theme id keeps each card's state tied to its theme when the list reorders;
    // duplicate ids make LazyList throw.
    items(themes, key = { it.id }) { theme ->
        ThemeCard(
            preset = theme,
            selected = theme.id == selectedThemeId,
            onClick = { onSelect(theme.id) }
        )
    }
}
