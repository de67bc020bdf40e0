/*
 * Shows a modal bottom sheet with two switchable tabs. One lists a work's metadata: a summary card
 * plus rating, category, fandom, relationship, character and free-form tag rows. The other
 * summarises the current translation setup and has a button that hands control back through
 * onModifyBackClick. The top-level composable owns all state (selected tab, a pending link URL and
 * an origin-confirm flag) and passes plain callbacks down, so the private row composables stay
 * stateless. Every link tap in the metadata tab is first stored in that pending state, and
 * onLinkClick or onOpenOrigin fires only after the user confirms a dialog.
 */
package com.evvabex.activity.activity.reader.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.evvabex.activity.R
import com.evvabex.activity.activity.reader.MetaItem
import com.evvabex.activity.activity.reader.WorkMeta
import kotlinx.coroutines.launch

/**
 * 阅读器「作品信息」底部弹窗（Compose ModalBottomSheet）。
 * 两个 tab：
 * 1. 作品：标题/译名/作者卡片 + rating / category / fandom / 关系 / 角色 / 自由标签 行。
 * 2. 翻译：模型 / 术语表 / 风格 行，以及返回修改按钮。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReaderInfoSheet(
    meta: WorkMeta?,
    translateConfig: com.evvabex.activity.activity.reader.ReaderTranslateConfig?,
    onModifyBackClick: () -> Unit,
    onLinkClick: (url: String) -> Unit,
    onOpenOrigin: () -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded：拉起后直接完全展开
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Scope tied to this composition; it runs the sheet's suspending hide animation from a click
    // handler.
    val scope = rememberCoroutineScope()
    // Saveable, so the selected tab survives configuration changes; it starts on the article tab.
    var tab by rememberSaveable { mutableStateOf(InfoTab.ARTICLE) }

    // Non-null means a link tap is awaiting confirmation. Holding the URL here lets the dialog
    // forward exactly the tapped link, and a later tap before confirming replaces it. This uses
    // plain remember, so a pending confirmation is not restored after recreation.
    var linkConfirmUrl by remember { mutableStateOf<String?>(null) }
    // Set when the summary card is tapped; it shows the origin confirmation dialog.
    var originConfirmVisible by remember { mutableStateOf(false) }
    val currentColors = ReaderColorPalette.current

    // 先收起 sheet，收起后仍不可见再回调 onDismiss
    fun close() {
        // hide() suspends until the animation ends. invokeOnCompletion also runs if the coroutine
        // is cancelled, which is why a visibility check follows instead of calling onDismiss
        // unconditionally.
        scope.launch { sheetState.hide() }.invokeOnCompletion {
            // Dismissal is reported only once the sheet is actually gone, so a cancelled hide
            // leaves the caller's state untouched.
            if (!sheetState.isVisible) onDismiss()
        }
    }

    // Scrim taps and swipe-downs are reported by the sheet itself through onDismissRequest, which
    // goes straight to onDismiss. Only the header close button goes through close().
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = currentColors.sheetBg,
        scrimColor = currentColors.sheetScrim,
        shape = RoundedCornerShape(
            topStart = 16.dp, topEnd = 16.dp,
            bottomStart = 0.dp, bottomEnd = 0.dp,
        ),
        dragHandle = null,
    ) {
        Column {
            // The close button animates the sheet out first via close() rather than dismissing at
            // once.
            InfoHeader(onDismiss = ::close)
            InfoTabSwitcher(tab = tab, onTabSelected = { tab = it })
            // Only the selected tab is composed, so switching tabs drops the other tab's
            // remembered scroll position.
            when (tab) {
                InfoTab.ARTICLE -> ArticleTab(
                    meta = meta,
                    onLinkClick = { url -> linkConfirmUrl = url },
                    onOpenOrigin = { originConfirmVisible = true },
                )
                InfoTab.TRANSLATE -> TranslateTab(
                    config = translateConfig,
                    onModifyBackClick = onModifyBackClick,
                )
            }
        }
    }

    // 打开链接 / 原文前的二次确认
    linkConfirmUrl?.let { url ->
        ReaderConfirmDialog(
            title = stringResource(R.string.reader_info_link_confirm_title),
            message = stringResource(R.string.reader_info_link_confirm_message),
            confirmText = stringResource(R.string.confirm),
            onConfirm = { linkConfirmUrl = null; onLinkClick(url) },
            onDismiss = { linkConfirmUrl = null },
            centered = true,
        )
    }
    // Uses the same title and message strings as the link dialog. Confirming clears the flag
    // before calling onOpenOrigin.
    if (originConfirmVisible) {
        ReaderConfirmDialog(
            title = stringResource(R.string.reader_info_link_confirm_title),
            message = stringResource(R.string.reader_info_link_confirm_message),
            confirmText = stringResource(R.string.confirm),
            onConfirm = { originConfirmVisible = false; onOpenOrigin() },
            onDismiss = { originConfirmVisible = false },
            centered = true,
        )
    }
}

// ---------- Header / Tabs ----------

@Composable
private fun InfoHeader(onDismiss: () -> Unit) {
    val c = ReaderColorPalette.current
    // Title and close button share one Box: the title sits at CenterStart and the button is
    // aligned to CenterEnd on top of it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 15.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = stringResource(R.string.reader_meta_info),
            color = c.textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
        )
        // A 30dp touch target around a 14dp icon, so the tap area is larger than the glyph.
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .size(30.dp)
                .clickable(onClick = onDismiss),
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

@Composable
private fun InfoTabSwitcher(tab: InfoTab, onTabSelected: (InfoTab) -> Unit) {
    val c = ReaderColorPalette.current
    // Modifier order matters here. The outer padding comes first, so the 32dp height and rounded
    // background apply only inside it (32dp tall plus 16dp below gives 48dp in total). The
    // trailing 2dp padding insets the tabs, leaving each TabItem 28dp tall. The 9dp outer corner
    // minus the 2dp inset matches TabItem's 7dp corner.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp)
            .height(32.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(c.tabContainerBg)
            .padding(2.dp),
    ) {
        // Both tabs use weight 1f, so each takes half of the inner width.
        TabItem(
            text = stringResource(R.string.reader_info_tab_article),
            selected = tab == InfoTab.ARTICLE,
            onClick = { onTabSelected(InfoTab.ARTICLE) },
            modifier = Modifier.weight(1f),
        )
        TabItem(
            text = stringResource(R.string.reader_info_tab_translate),
            selected = tab == InfoTab.TRANSLATE,
            onClick = { onTabSelected(InfoTab.TRANSLATE) },
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun TabItem(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Clip comes before background and clickable, so both the indicator fill and the ripple follow
    // the 7dp corners.
    val c = ReaderColorPalette.current
    // 选中时填充 indicator 色块，未选中透明
    Box(
        modifier = modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(7.dp))
            .background(if (selected) c.tabIndicator else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (selected) c.textPrimary else c.textSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

// ---------- NovelSummaryCard ----------

@Composable
private fun NovelSummaryCard(
    title: String?,
    subtitle: String?,
    author: MetaItem?,
    onLinkClick: ((String) -> Unit)?,
    onConfirmConfig: (() -> Unit)? = null,
) {
    val c = ReaderColorPalette.current
    val shape = RoundedCornerShape(16.dp)
    // Built as a var so the click handler can be appended conditionally. Clip precedes background
    // and border, so all three follow the same 16dp shape.
    var cardModifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 16.dp)
        .clip(shape)
        .background(c.cardBg)
        .border(1.dp, c.divider, shape)
    // The clickable is added before the inner padding is applied at the Column, so the whole card,
    // padding included, is tappable. Where the author row is also clickable, a tap on it is
    // handled by that inner row.
    if (onConfirmConfig != null) {
        cardModifier = cardModifier.clickable(onClick = onConfirmConfig)
    }
    Column(
        modifier = cardModifier.padding(horizontal = 16.dp, vertical = 16.dp),
    ) {
        // A null title renders as an empty Text, which keeps the card layout stable.
        Text(
            text = title ?: "",
            color = c.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium,
        )
        // Blank or null subtitles are dropped together with their 4dp spacer.
        if (!subtitle.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = subtitle,
                color = c.textTertiary,
                fontSize = 16.sp,
            )
        }
        // The author row is clickable only when hrefOrNull yields a link and a link handler
        // exists; otherwise it renders as plain text.
        val authorHref = author?.hrefOrNull()
        Row(
            modifier = Modifier
                .padding(top = 12.dp)
                .then(if (authorHref != null && onLinkClick != null) Modifier.clickable { onLinkClick(authorHref) } else Modifier),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.drawable.web_reader_author),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
            )
            Spacer(Modifier.width(8.dp))
            // The author row is always drawn; with no author it shows the icon beside empty text.
            Text(
                text = author?.original ?: "",
                color = c.textSecondary,
                fontSize = 14.sp,
            )
        }
    }
}

// ---------- Article Tab ----------

@Composable
private fun ArticleTab(
    meta: WorkMeta?,
    onLinkClick: (url: String) -> Unit,
    onOpenOrigin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Scrolls the whole article tab. Because padding follows verticalScroll, the 32dp bottom space
    // is part of the scrolled content.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(bottom = 32.dp),
    ) {
        // A card tap routes to onOpenOrigin, which the sheet maps to the origin confirmation
        // dialog rather than opening anything directly.
        NovelSummaryCard(
            title = meta?.title,
            subtitle = meta?.translatedTitle,
            author = meta?.author,
            onLinkClick = onLinkClick,
            onConfirmConfig = onOpenOrigin,
        )
        // Without meta, only the empty summary card shows. Each row function below returns early
        // when its field is null, blank or empty, so absent fields leave no row and no divider.
        if (meta != null) {
            Spacer(Modifier.height(16.dp))
            Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                MetaTextRow(R.drawable.web_reader_rating, stringResource(R.string.reader_info_rating), meta.rating, onLinkClick)
                MetaCategoryRow(R.drawable.web_reader_category, stringResource(R.string.reader_info_category), meta.category, onLinkClick)
                MetaItemListRow(R.drawable.web_reader_fandom, stringResource(R.string.reader_info_fandom), meta.fandoms, onLinkClick)
                MetaItemListRow(R.drawable.web_reader_relation, stringResource(R.string.reader_info_relationship), meta.relationships, onLinkClick)
                MetaPillRow(R.drawable.web_reader_role, stringResource(R.string.reader_info_character), meta.characters, onLinkClick)
                MetaPillRow(R.drawable.web_reader_tag, stringResource(R.string.reader_info_freeform), meta.freeforms, onLinkClick)
            }
        }
    }
}

/**
 * Wraps items onto new lines when a line is full, with 6dp gaps both between items and between
 * lines.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowSimple(items: List<MetaItem>, content: @Composable (MetaItem) -> Unit) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        items.forEach { content(it) }
    }
}

// 图标 20dp + 标签（宽 94dp）+ 内容，底部 1dp 分隔线
@Composable
private fun MetaRowFrame(
    @androidx.annotation.DrawableRes iconRes: Int,
    label: String,
    content: @Composable () -> Unit,
) {
    val c = ReaderColorPalette.current
    Column(modifier = Modifier.fillMaxWidth()) {
        // Top alignment keeps the label level with the first line when the content wraps onto
        // several lines.
        Row(
            modifier = Modifier.padding(vertical = 16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterResource(iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                )
                Spacer(Modifier.width(6.dp))
                // The fixed label width keeps content columns aligned across rows. A 20dp icon
                // plus a 6dp gap plus a 94dp label puts every row's content 120dp from the row
                // start.
                Box(modifier = Modifier.width(94.dp), contentAlignment = Alignment.TopStart) {
                    Text(text = label, color = c.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                }
            }
            // Content is measured with the width left after the 120dp icon-and-label block.
            content()
        }
        // Every row ends with its own divider, including the last one.
        Divider(thickness = 1.dp, color = c.divider)
    }
}

@Composable
private fun MetaTextRow(
    @androidx.annotation.DrawableRes iconRes: Int,
    label: String,
    item: MetaItem?,
    onClick: (String) -> Unit,
) {
    // Null items and blank originals skip the whole row; the early return happens before any
    // layout is emitted.
    if (item == null || item.original.isBlank()) return
    val c = ReaderColorPalette.current
    MetaRowFrame(iconRes, label) {
        val href = item.hrefOrNull()
        // Original and translation form one tap target, which opens the item's link when it has
        // one.
        Column(modifier = if (href != null) Modifier.clickable { onClick(href) } else Modifier) {
            Text(text = item.original, color = c.textSecondary, fontSize = 14.sp)
            // The translation goes below the original only when it is non-blank.
            if (!item.translated.isNullOrBlank()) {
                Text(text = item.translated, color = c.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}

@Composable
private fun MetaCategoryRow(
    @androidx.annotation.DrawableRes iconRes: Int,
    label: String,
    item: MetaItem?,
    onClick: (String) -> Unit,
) {
    // Same skip rule as MetaTextRow.
    if (item == null || item.original.isBlank()) return
    MetaRowFrame(iconRes, label) {
        val href = item.hrefOrNull()
        Column(modifier = if (href != null) Modifier.clickable { onClick(href) } else Modifier) {
            // The chip uses fixed colours instead of the palette, so it looks the same in every
            // reader theme. Only the original text is shown; translated is not used here.
            Text(
                text = item.original,
                modifier = Modifier
                    .height(26.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0xFFE0E0E0))
                    .border(1.dp, Color(0xFF9B9E9C), RoundedCornerShape(6.dp))
                    .padding(horizontal = 6.dp),
                color = Color(0xFF0F1A14),
                fontSize = 14.sp,
            )
        }
    }
}

@Composable
private fun MetaItemListRow(
    @androidx.annotation.DrawableRes iconRes: Int,
    label: String,
    items: List<MetaItem>,
    onClick: (String) -> Unit,
) {
    // An empty list hides the row entirely.
    if (items.isEmpty()) return
    val c = ReaderColorPalette.current
    MetaRowFrame(iconRes, label) {
        Column {
            // Each item is its own tap target with its own link. The 8dp spacer goes only between
            // items, never before the first.
            items.forEachIndexed { idx, item ->
                if (idx > 0) Spacer(Modifier.height(8.dp))
                val href = item.hrefOrNull()
                Column(modifier = if (href != null) Modifier.clickable { onClick(href) } else Modifier) {
                    Text(text = item.original, color = c.textSecondary, fontSize = 14.sp)
                    if (!item.translated.isNullOrBlank()) {
                        Text(text = item.translated, color = c.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
        }
    }
}

@Composable
private fun MetaPillRow(
    @androidx.annotation.DrawableRes iconRes: Int,
    label: String,
    items: List<MetaItem>,
    onClick: (String) -> Unit,
) {
    // An empty list hides the row entirely.
    if (items.isEmpty()) return
    val c = ReaderColorPalette.current
    MetaRowFrame(iconRes, label) {
        // Each pill's colours come from rolePillStyle, so the same character or tag gets the same
        // colours every time it appears.
        FlowRowSimple(items) { item ->
            val style = rolePillStyle(item)
            val href = item.hrefOrNull()
            val shape = RoundedCornerShape(8.dp)
            // Clip, background and border share the 8dp shape. Clickable comes after them, so the
            // ripple stays inside the pill, and the padding comes last, so the padded area is
            // tappable too. The horizontal padding is taken from the style's cornerRadius.
            Text(
                text = item.original,
                modifier = Modifier
                    .clip(shape)
                    .background(style.background)
                    .border(1.dp, style.border, shape)
                    .then(if (href != null) Modifier.clickable { onClick(href) } else Modifier)
                    .padding(horizontal = style.cornerRadius),
                fontSize = 14.sp,
            )
        }
    }
}

// ---------- Translate Tab ----------

@Composable
private fun TranslateTab(
    config: com.evvabex.activity.activity.reader.ReaderTranslateConfig?,
    onModifyBackClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = ReaderColorPalette.current
    // Scrollable column. TranslateRow draws no dividers itself, so each Divider below separates
    // two rows.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        // 模型
        TranslateRow(
            label = stringResource(R.string.tab_model),
            value = config?.modelName,
            iconUrl = config?.modelIconUrl,
        )
        Divider(thickness = 1.dp, color = c.divider)
        // 术语表：合并通用 + 自定义两个名称
        val glossarySummary = listOfNotNull(
            config?.commonGlossaryName?.takeIf { it.isNotBlank() },
            config?.customGlossaryName?.takeIf { it.isNotBlank() },
        )
        // The glossary name list drops nulls and blanks. Two names are shown with a slash
        // separator, one name is shown alone, and none falls back to the hard-coded fallback text.
        // A non-blank icon URL takes precedence over the local drawable.
        TranslateRow(
            label = stringResource(R.string.glossary),
            values = glossarySummary,
            fallback = "未启用",
            iconUrl = config?.glossaryIconUrl,
            iconRes = R.drawable.icon_setting_glossary,
        )
        Divider(thickness = 1.dp, color = c.divider)
        // 翻译风格
        TranslateRow(
            label = stringResource(R.string.reader_translate_style),
            value = config?.styleName,
        )
        Divider(thickness = 1.dp, color = c.divider)
        Spacer(Modifier.height(16.dp))
        Text(
            text = stringResource(R.string.reader_translate_modify_hint),
            modifier = Modifier.padding(horizontal = 16.dp),
            color = c.textTertiary,
            fontSize = 13.sp,
        )
        Spacer(Modifier.weight(1f))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
        ) {
            // A 48dp-tall button with 24dp corners, so both ends are fully rounded.
            Box(
                modifier = Modifier
                    .height(48.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(c.cardBg)
                    .padding(horizontal = 24.dp)
                    .clickable(onClick = onModifyBackClick),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.reader_translate_modify_back),
                    color = c.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        Spacer(Modifier.height(32.dp))
    }
}

@Composable
private fun TranslateRow(
    label: String,
    value: String? = null,
    values: List<String> = emptyList(),
    fallback: String = "",
    iconUrl: String? = null,
    @androidx.annotation.DrawableRes iconRes: Int? = null,
) {
    val c = ReaderColorPalette.current
    // 左侧 120dp 标签，右侧图标 + 取值；分隔线由调用方画
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.width(120.dp), contentAlignment = Alignment.TopStart) {
            Text(text = label, color = c.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        }
        // weight(1f, fill = false) caps the value block at the width left after the 120dp label
        // without stretching it to fill that width.
        Row(
            modifier = Modifier.weight(1f, fill = false),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon comes first, then the value; the icon helper adds its own 6dp trailing gap
            // only when it draws an icon.
            TranslateRowIcon(iconUrl, iconRes)
            TranslateRowValue(value = value, values = values, fallback = fallback)
        }
    }
}

@Composable
private fun TranslateRowIcon(url: String?, iconRes: Int?) {
    // A blank URL counts as absent, so the local drawable is used instead, or no icon at all.
    val normalized = url?.takeIf { it.isNotBlank() }
    when {
        normalized != null -> {
            // factory creates the Fresco SimpleDraweeView once; update reruns on recomposition and
            // loads the current URL into it, passing null as the caller context.
            AndroidView(
                factory = { ctx ->
                    com.facebook.drawee.view.SimpleDraweeView(ctx).apply {
                        layoutParams = android.view.ViewGroup.LayoutParams(
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                    }
                },
                modifier = Modifier.size(20.dp),
                update = { it.setImageURI(android.net.Uri.parse(normalized), null) },
            )
            Spacer(Modifier.width(6.dp))
        }
        // The drawable is used only when no usable URL is given. The else branch draws neither an
        // icon nor a spacer.
        iconRes != null -> {
            Image(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
            )
            Spacer(Modifier.width(6.dp))
        }
        else -> {}
    }
}

@Composable
private fun TranslateRowValue(value: String?, values: List<String>, fallback: String) {
    val c = ReaderColorPalette.current
    val textStyle = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium)
    when {
        // A list of two or more entries takes precedence over value. The entries are shown on one
        // row, joined by a separator in a fixed colour, and each entry ellipsizes on its own.
        values.size >= 2 -> {
            Row(verticalAlignment = Alignment.CenterVertically) {
                values.forEachIndexed { idx, v ->
                    if (idx > 0) Text("  /  ", color = Color(0xFF9B9E9C), style = textStyle)
                    Text(
                        text = v,
                        color = c.textPrimary,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = textStyle,
                    )
                }
            }
        }
        // A single list entry is shown alone, without a separator. With an empty list, value is
        // shown instead, or fallback when value is null or blank.
        values.size == 1 -> Text(
            text = values[0],
            color = c.textPrimary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = textStyle,
        )
        else -> Text(
            text = if (value.isNullOrBlank()) fallback else (value ?: fallback),
            color = c.textPrimary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = textStyle,
        )
    }
}

// ---------- 彩色 pill ----------

// 按原文 + 译文的哈希固定选取一种配色
private fun rolePillStyle(item: MetaItem): RolePillStyle {
    // The seed combines original and translation with a separator. A null translation counts as
    // empty, so ("A", null) and ("A", "") map to the same style. String.hashCode is fixed by the
    // JVM specification, so the choice stays the same across runs.
    val seed = (item.original + "|" + (item.translated ?: "")).hashCode()
    // floorMod keeps the index in 0 until size even for negative hashes: with 8 styles, a seed of
    // -3 gives 5, whereas -3 % 8 would give -3.
    val idx = Math.floorMod(seed, RolePillStyles.size)
    return RolePillStyles[idx]
}

/**
 * Eight background/border pairs. Only the last entry passes a third argument, which MetaPillRow
 * reads as cornerRadius and uses as horizontal padding.
 */
private val RolePillStyles = listOf(
    RolePillStyle(Color(0xFFF5EDDC), Color(0xFFE0C48B)),
    RolePillStyle(Color(0xFFE0F0D8), Color(0xFFA0D685)),
    RolePillStyle(Color(0xFFD8E8F0), Color(0xFF8BC4E0)),
    RolePillStyle(Color(0xFFF0E0D8), Color(0xFFE0A88B)),
    RolePillStyle(Color(0xFFD8F0E4), Color(0xFF85D6AF)),
    RolePillStyle(Color(0xFFE4D8F0), Color(0xFFBD99E0)),
    RolePillStyle(Color(0xFFF0D8E8), Color(0xFFE099C8)),
    RolePillStyle(Color(0xFFD8DCF0), Color(0xFF99A5E0), 4.dp),
)
