/*
 * Lists a work's chapters in a modal bottom sheet and reports a picked chapter or a request to
 * open the site through lambdas. Header texts come first, then a LazyColumn of ChapterRef rows.
 * The current and last-read markers compare ref.resolveChapterId(), while the translated label is
 * looked up by ref.chapterPath, so callers must key each input accordingly. Picking a row only
 * calls onChapterSelected; the sheet stays up until the caller removes it or onDismiss fires.
 */
package com.evvabex.activity.activity.reader.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.ui.Alignment
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvabex.activity.R
import com.evvabex.activity.activity.reader.data.ChapterRef

/**
 * The chapter list sheet: the work title (translated title under it), a row opening the original
 * site, then one row per chapter with its translated label; the current chapter is in the accent
 * color and the last-read chapter shows its percent.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReaderChapterListSheet(
    workTitle: String?,
    workTranslatedTitle: String?,
    chapters: List<ChapterRef>,
    currentChapterId: String?,
    translatedChapterMap: Map<String, String>,
    lastReadChapterId: String?,
    lastReadPercent: Int?,
    onChapterSelected: (ChapterRef) -> Unit,
    onOpenOriginalSite: () -> Unit,
    onDismiss: () -> Unit,
) {
    val c = ReaderColorPalette.current
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        containerColor = c.sheetBg,
        scrimColor = c.sheetScrim,
    ) {
        // The content takes at most 70% of the available height; the chapter list scrolls within
        // what the header leaves.
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.7f).padding(horizontal = 16.dp)) {
            // A null title shows as empty text, so the header keeps its place.
            Text(workTitle.orEmpty(), color = c.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // A null or blank translated title omits the second line entirely.
            if (!workTranslatedTitle.isNullOrBlank()) {
                Text(workTranslatedTitle, color = c.textSecondary, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Text(
                stringResource(R.string.reader_open_original_site),
                Modifier.fillMaxWidth().clickable(onClick = onOpenOriginalSite).padding(vertical = 12.dp),
                color = c.accent, fontSize = 14.sp,
            )
            LazyColumn(Modifier.fillMaxWidth()) {
                itemsIndexed(chapters) { _, ref ->
                    val id = ref.resolveChapterId()
                    // A null id never counts as current, even when currentChapterId is null too.
                    val current = id != null && id == currentChapterId
                    Row(
                        Modifier.fillMaxWidth().clickable { onChapterSelected(ref) }.padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(ref.label, color = if (current) c.accent else c.textPrimary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Chapters missing from the map show only the original label.
                            translatedChapterMap[ref.chapterPath]?.let {
                                Text(it, color = c.textTertiary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                        // The percent shows only when the id matches and a percent is given; for
                        // example, 42 shows as "42%".
                        if (id != null && id == lastReadChapterId && lastReadPercent != null) {
                            Text("$lastReadPercent%", color = c.textTertiary, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
    }
}
