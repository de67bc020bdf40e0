/*
 * Builds the pieces of the reader's display-settings bottom sheet in Compose: a font-size card
 * with a popup and a stepped slider, a horizontally scrolling theme picker, and reusable card,
 * divider, switch, popup and restore rows. Every piece takes its colors from
 * ReaderColorPalette.current, so it has to be composed where that palette is provided. None of
 * these composables changes the display state itself. A choice leaves as an id or a boolean
 * through a callback, and the caller is expected to pass back a new ReaderDisplayState so the
 * sheet recomposes. The only state kept here is each row's local popup flag and the theme row's
 * scroll position.
 */
package com.evvabex.activity.activity.reader.compose

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.evvabex.activity.R
import com.evvabex.activity.activity.reader.ReaderDisplayConfig
import com.evvabex.activity.activity.reader.ReaderDisplayState
import com.evvabex.activity.activity.reader.ThemePreset
import com.evvabex.activity.utils.ImageUtils
import com.facebook.drawee.view.SimpleDraweeView

/**
 * Shows the current font scale label, opens a popup list on tap, and, when there are two or more
 * scales, adds a discrete slider. Both controls report the picked id through onSelect. Neither one
 * moves on its own: the slider and the label only change once state.fontScaleId comes back
 * updated.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FontScaleSection(
    config: ReaderDisplayConfig,
    state: ReaderDisplayState,
    onSelect: (String) -> Unit,
) {
    val palette = ReaderColorPalette.current
    val scaleOptions = config.fontScales
    // When state.fontScaleId matches no option, indexOfFirst gives -1 and this clamps it to 0, so
    // the slider sits on the first option. An empty list also gives 0, and getOrNull then yields
    // null, leaving the label as an empty string.
    val currentIndex = scaleOptions.indexOfFirst { option -> option.id == state.fontScaleId }
        .coerceAtLeast(0)
    val selected = scaleOptions.getOrNull(currentIndex)
    val selectedLabel = selected?.display.orEmpty()
    // Keyed on config, so the popup's option list is rebuilt only when the configuration object
    // changes, not on every recomposition caused by a new state.
    val options = remember(config) {
        scaleOptions.map { option -> DisplayOption(option.id, option.display) }
    }
    // Per-instance popup flag. Tapping the row sets it, and both picking an option and dismissing
    // clear it, so the popup closes after a single selection.
    var expanded by remember { mutableStateOf(false) }
    SettingCard {
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Box(
                modifier = Modifier.fillMaxWidth(),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { expanded = true },
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(R.string.reader_display_font_size),
                        color = palette.textPrimary,
                        fontSize = 16.sp,
                    )
                    Text(
                        text = selectedLabel,
                        color = palette.textTertiary,
                        fontSize = 16.sp,
                    )
                }
                // The popup is composed only while the flag is set. Its onSelect forwards the id
                // first and then closes, so the caller sees the choice even though the popup
                // leaves the composition.
                if (expanded) {
                    ReaderDisplayOptionPopup(
                        options = options,
                        selectedId = state.fontScaleId,
                        onSelect = {
                            onSelect(it)
                            expanded = false
                        },
                        onDismiss = { expanded = false },
                    )
                }
            }
            // The guard keeps the slider meaningful. With a single option the range would collapse
            // to 0..0 and steps would be -1. With five options, valueRange is 0..4 and steps is 3,
            // giving stops at 0, 1, 2, 3 and 4, which are exactly the list indices.
            if (scaleOptions.size >= 2) {
                // The value is always the index derived from state, not a local copy, so during a
                // drag the thumb jumps only as the caller applies each new id. onValueChange
                // truncates the snapped float to an index and fires onSelect only when that index
                // differs from the current one, which avoids a flood of identical selections while
                // dragging.
                Slider(
                    value = currentIndex.toFloat(),
                    onValueChange = { value ->
                        val nextIndex = value.toInt().coerceIn(0, scaleOptions.lastIndex)
                        if (nextIndex != currentIndex) {
                            onSelect(scaleOptions[nextIndex].id)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    valueRange = 0f..(scaleOptions.lastIndex.toFloat()),
                    steps = scaleOptions.size - 2,
                    thumb = { FontScaleThumb() },
                    track = {
                        FontScaleTrack(
                            state = it,
                            activeColor = palette.accent,
                            inactiveColor = palette.divider,
                        )
                    },
                )
            }
        }
    }
}

/**
 * Plain white 20dp circle with a small shadow, used as the slider thumb in place of the Material
 * default.
 */
@Composable
internal fun FontScaleThumb() {
    Box(
        modifier = Modifier
            .size(20.dp)
            .shadow(2.dp, CircleShape)
            .background(Color.White, CircleShape),
    )
}

/**
 * Custom slider track: a full-width rounded bar in the inactive color, overlaid from the left by
 * an active bar whose width is the slider's position as a fraction of its range.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FontScaleTrack(
    state: SliderState,
    activeColor: Color,
    inactiveColor: Color,
) {
    // Converts the slider value to a 0..1 fraction. With valueRange 0..4 and value 1, range is 4
    // and the fraction is 0.25, so the active bar covers a quarter of the width. A zero-width
    // range returns 0 instead of dividing by zero.
    val range = state.valueRange.endInclusive - state.valueRange.start
    val fraction = if (range <= 0f) {
        0f
    } else {
        ((state.value - state.valueRange.start) / range).coerceIn(0f, 1f)
    }
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(4.dp),
    ) {
        // The corner radius is half the 4dp height, which makes both ends of each bar fully round.
        val radius = size.height / 2f
        val cornerRadius = CornerRadius(radius, radius)
        // Full-width inactive track, then the active part up to the current value.
        drawRoundRect(
            color = inactiveColor,
            size = size,
            cornerRadius = cornerRadius,
        )
        // At the first stop the fraction is 0, so only the inactive bar is drawn and no zero-width
        // shape is painted.
        if (fraction > 0f) {
            drawRoundRect(
                color = activeColor,
                size = Size(size.width * fraction, size.height),
                cornerRadius = cornerRadius,
            )
        }
    }
}

/**
 * Sheet title on the left, with a 30dp tap target on the right that holds a 14dp close icon and
 * calls onClose.
 */
@Composable
internal fun HeaderRow(onClose: () -> Unit) {
    val palette = ReaderColorPalette.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 15.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = stringResource(R.string.display_settings),
            color = palette.textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .size(30.dp)
                .clickable(onClick = onClose),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(R.drawable.close_dark_grey),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
            )
        }
    }
}

/**
 * Entry point that opens the settings in a modal bottom sheet. Both the scrim or back dismissal
 * and any dismissal from inside the content go to the same onDismiss, while setting changes go out
 * through onAction.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReaderDisplaySettingsSheet(
    config: ReaderDisplayConfig,
    state: ReaderDisplayState,
    onAction: (DisplayAction) -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded makes the sheet open straight to its full height instead of stopping
    // at a half-expanded state first.
    val sheetState = androidx.compose.material3.rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
    )
    val palette = ReaderColorPalette.current
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        containerColor = palette.sheetBg,
        scrimColor = palette.sheetScrim,
    ) {
        // The sheet body is composed inside ReaderResourceOverride, so everything below it reads
        // resources in that scope.
        ReaderResourceOverride {
            ReaderDisplaySettingsSheetContent(
                config = config,
                state = state,
                onAction = onAction,
                onDismiss = onDismiss,
            )
        }
    }
}

/**
 * Full-width row that triggers onClick only when enabled. When disabled it ignores taps and shows
 * its label in a fixed grey pair chosen through ReaderColorPalette.color instead of the accent
 * color.
 */
@Composable
internal fun RestoreThemeFontRow(
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val palette = ReaderColorPalette.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = stringResource(R.string.reader_display_restore_theme_default_font),
            color = when {
                enabled -> palette.accent
                else -> ReaderColorPalette.color(Color(0xFFD2D6D3), Color(0xFF404744))
            },
            fontSize = 16.sp,
        )
    }
}

@Composable
internal fun SectionTitle(title: String) {
    val palette = ReaderColorPalette.current
    Text(
        text = title,
        color = palette.textPrimary,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Rounded, bordered container for a group of setting rows. Clipping before the border keeps row
 * contents and click ripples inside the 10dp rounded corners.
 */
@Composable
internal fun SettingCard(
    content: @Composable () -> Unit,
) {
    val palette = ReaderColorPalette.current
    val shape = RoundedCornerShape(10.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(1.dp, palette.divider, shape),
    ) {
        content()
    }
}

@Composable
internal fun SettingDivider() {
    val palette = ReaderColorPalette.current
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 16.dp),
        thickness = 1.dp,
        color = palette.divider,
    )
}

/**
 * Title and current value row that opens ReaderDisplayOptionPopup on tap. It uses the same
 * close-on-select-or-dismiss pattern as the font-size card, and each instance keeps its own
 * expanded flag, so only the tapped row's popup opens.
 */
@Composable
internal fun SettingPopupRow(
    title: String,
    value: String,
    options: List<DisplayOption>,
    selectedId: String,
    onSelect: (String) -> Unit,
) {
    val palette = ReaderColorPalette.current
    var expanded by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .clickable { expanded = true }
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                color = palette.textPrimary,
                fontSize = 16.sp,
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = value,
                    color = palette.textTertiary,
                    fontSize = 16.sp,
                )
                Spacer(modifier = Modifier.width(4.dp))
                Image(
                    painter = painterResource(R.drawable.icon_options),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
        if (expanded) {
            ReaderDisplayOptionPopup(
                options = options,
                selectedId = selectedId,
                onSelect = {
                    onSelect(it)
                    expanded = false
                },
                onDismiss = { expanded = false },
            )
        }
    }
}

/**
 * Stateless switch row. The checked value always comes from the caller, and a toggle is only
 * reported through onCheckedChange, so the switch flips visibly only once the caller passes the
 * new value back.
 */
@Composable
internal fun SettingSwitchRow(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    val palette = ReaderColorPalette.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            color = palette.textPrimary,
            fontSize = 16.sp,
        )
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.height(24.dp),
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = palette.accent,
                checkedBorderColor = palette.accent,
                uncheckedThumbColor = Color.White,
                uncheckedTrackColor = palette.divider,
                uncheckedBorderColor = palette.divider,
            ),
        )
    }
}

/**
 * One theme choice: a 60x80dp rounded thumbnail above a selection circle. Both the thumbnail and
 * the circle call onClick, and the circle's drawable reflects the selected flag.
 */
@Composable
internal fun ThemeCard(
    preset: ThemePreset,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val palette = ReaderColorPalette.current
    val shape = RoundedCornerShape(8.dp)
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .width(60.dp)
                .height(80.dp)
                .clip(shape)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // A blank icon URL leaves the thumbnail box empty, and no image view is created or
            // loaded for it.
            if (preset.displayIcon.isNotBlank()) {
                ThemeDisplayIcon(
                    iconUrl = preset.displayIcon,
                    description = preset.displayName,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        Image(
            painter = painterResource(if (selected) R.drawable.web_reader_circle_sel else R.drawable.web_reader_circle),
            contentDescription = preset.displayName,
            modifier = Modifier
                .size(22.dp)
                .clickable(onClick = onClick),
        )
    }
}

/**
 * Hosts a Fresco SimpleDraweeView inside Compose. The factory runs once per view and fixes
 * center-crop scaling, while update runs again on recomposition to load the current URL through
 * ImageUtils and refresh the content description.
 */
@Composable
private fun ThemeDisplayIcon(
    iconUrl: String,
    description: String,
    modifier: Modifier = Modifier,
) {
    AndroidView(
        factory = { context ->
            SimpleDraweeView(context).apply {
                hierarchy.setActualImageScaleType(com.facebook.drawee.drawable.ScalingUtils.ScaleType.CENTER_CROP)
            }
        },
        modifier = modifier,
        update = { view ->
            ImageUtils.loadGifOrImage(view, iconUrl)
            view.contentDescription = description
        },
    )
}

/**
 * Titled horizontal list of theme cards that reports the tapped theme's id through onSelect and
 * scrolls so the selected theme appears centered.
 */
@Composable
internal fun ThemeSection(
    config: ReaderDisplayConfig,
    state: ReaderDisplayState,
    onSelect: (String) -> Unit,
) {
    val palette = ReaderColorPalette.current
    val themes = config.themes
    val selectedId = state.themeId
    val selected = themes.firstOrNull { it.id == selectedId }
    val listState = androidx.compose.foundation.lazy.rememberLazyListState()
    // Scroll the selected theme into the middle of the visible row.
    LaunchedEffect(themes) {
        val selectedIndex = themes.indexOfFirst { it.id == selectedId }
        if (selectedIndex >= 0) {
            val viewportWidth = (
                listState.layoutInfo.viewportEndOffset -
                    listState.layoutInfo.viewportStartOffset
                )
            // The first visible item's size stands in for every item's width, which holds while
            // all theme cards use the same fixed size.
            val itemWidth = listState.layoutInfo.visibleItemsInfo.firstOrNull()?.size ?: 0
            val offsetPx = if (viewportWidth > 0 && itemWidth > 0) {
                -((viewportWidth - itemWidth) / 2).coerceAtLeast(0)
            } else {
                0
            }
            listState.animateScrollToItem(selectedIndex, offsetPx)
        }
    }
    Column {
        Text(
            text = stringResource(R.string.display_theme_setting),
            color = palette.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(modifier = Modifier.height(12.dp))
        LazyRow(
            state = listState,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Items are keyed by theme id, so each card keeps its identity if the list is
            // reordered. LazyRow requires these keys to be unique, so duplicate theme ids are not
            // allowed.
            items(
                themes,
                key = { it.id },
            ) { preset ->
                ThemeCard(
                    preset = preset,
                    selected = preset.id == selectedId,
                    onClick = { onSelect(preset.id) },
                )
            }
        }
    }
}
