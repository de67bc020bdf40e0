/*
 * Composes the reader page: a full-screen box that stacks a WebView, a bottom toolbar and an
 * optional resume prompt, plus modal sheets for work info, the chapter list and display settings.
 * All content state comes from WebReaderViewModel LiveData turned into Compose state, while which
 * sheet is open lives in saveable local flags. User actions go back as calls on the view model,
 * and each sheet callback closes its sheet after forwarding its request. Opening the info or
 * chapter sheet starts lazy translation of metadata and chapter titles.
 */
package com.evvabex.activity.activity.reader.compose

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evvabex.activity.activity.reader.WebReaderViewModel
import com.evvabex.activity.view.webtranslate.TranslateMode

/**
 * Hosts the reader UI. translateJsBridgeFactory has no default and is passed straight to
 * ReaderWebView.
 */
@Composable
fun ReaderScreen(
    model: WebReaderViewModel = viewModel(),
    onWebViewCreated: (WebView) -> Unit = {},
    translateJsBridgeFactory: (WebView) -> Any,
    onBack: () -> Unit = {},
) {
    val colors = ReaderColorPalette.current
    // The composition's context is handed to view model calls that take one, such as cycling the
    // translate mode and every display setter.
    val context = LocalContext.current

    // --- State from ViewModel ---
    val barVisible by model.barVisibleLiveData.observeAsState(true)
    // Streams observed without an initial value are null until their LiveData emits, so the sheets
    // below receive possibly missing metadata, config and progress.
    val workMeta by model.workMetaLiveData.observeAsState()
    val translatedChapterMap by model.translatedChapterMapLiveData.observeAsState(emptyMap())
    val translateConfig by model.translateConfigLiveData.observeAsState()
    val chapterList by model.chapterListLiveData.observeAsState(emptyList())
    val currentChapterId by model.currentChapterIdLiveData.observeAsState()
    val lastReadProgress by model.lastReadProgressLiveData.observeAsState()
    val displayConfig by model.displayConfigLiveData.observeAsState()
    val displayState by model.displayStateLiveData.observeAsState()
    // Starts as bilingual before the view model publishes a mode, so the toolbar and WebView use
    // that mode on the first frame.
    val transMode by model.showTransModeLiveData.observeAsState(TranslateMode.BILINGUAL)
    val packageDir by model.packageDirLiveData.observeAsState()
    // Gates the WebView: until this is non-null, only the page background sits behind the bar.
    val nativeBridge by model.nativeBridgeLiveData.observeAsState()
    val resumePrompt by model.resumePromptLiveData.observeAsState()

    // --- 本地 UI 状态 ---
    var showInfo by rememberSaveable { mutableStateOf(false) }
    // Saved through rememberSaveable, so an open sheet is restored after recreation; the flags
    // also key the LaunchedEffects below.
    var showChapters by rememberSaveable { mutableStateOf(false) }
    var showDisplaySettings by rememberSaveable { mutableStateOf(false) }

    // --- Layout ---
    Box(modifier = Modifier.fillMaxSize().background(colors.pageBg)) {
        // 桥接就绪后才渲染 WebView
        nativeBridge?.let { bridge ->
            ReaderWebView(
                packageDir = packageDir,
                nativeBridge = bridge,
                translateJsBridgeFactory = translateJsBridgeFactory,
                transMode = transMode,
                onScrollDirectionChanged = { direction -> model.setBarVisible(direction != "up") },
                onContentTapped = { model.toggleBarVisible() },
                onPageStartReady = { model.onReaderPageReady() },
                onWebViewCreated = onWebViewCreated,
                modifier = Modifier.fillMaxSize(),
            )
        }

        // Always composed, with visibility passed in: a scroll whose direction is "up" hides the
        // bar, any other direction shows it, and a content tap toggles it. The chapters button is
        // hidden when the model's type is "other".
        ReaderBottomBar(
            visible = barVisible,
            transMode = transMode,
            onBack = onBack,
            onTransModeClick = { model.cycleTransMode(context) },
            onDisplayClick = { showDisplaySettings = true },
            onInfoClick = { showInfo = true },
            onChaptersClick = { showChapters = true },
            modifier = Modifier.align(Alignment.BottomCenter),
            showChaptersButton = model.type != "other",
        )

        // Overlays the top of the page below the status bar only while the view model holds a
        // prompt; clearing it is up to onResumeContinue and dismissResumePrompt.
        resumePrompt?.let { prompt ->
            ReaderResumePrompt(
                info = prompt,
                onContinue = { model.onResumeContinue() },
                onDismiss = { model.dismissResumePrompt() },
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(start = 16.dp, end = 16.dp, top = 24.dp),
            )
        }
    }

    // --- Sheets 触发懒翻译 ---
    LaunchedEffect(showInfo) { if (showInfo) model.ensureMetaTranslation() }
    // Keyed on the flag, so the effect reruns each time the sheet opens; closing changes the key
    // too, but the guard skips the work. Meta translation is requested before chapter
    // translations.
    LaunchedEffect(showChapters) {
        if (showChapters) {
            model.ensureMetaTranslation()
            model.ensureChapterTranslations()
        }
    }

    // --- Modal bottom sheets ---
    if (showInfo) {
        ReaderInfoSheet(
            meta = workMeta,
            translateConfig = translateConfig,
            onModifyBackClick = {
                model.requestModifyTranslateConfig()
                showInfo = false
            },
            onLinkClick = { url ->
                model.requestOpenExternalUrl(url)
                showInfo = false
            },
            onOpenOrigin = {
                model.requestOpenExternalUrl(model.currentUrlForTracking())
                showInfo = false
            },
            onDismiss = { showInfo = false },
        )
    }

    if (showChapters) {
        // A chapter reference that resolves to null sends an empty id to requestSwitchChapter; the
        // sheet closes either way.
        ReaderChapterListSheet(
            workTitle = workMeta?.title,
            workTranslatedTitle = workMeta?.translatedTitle,
            chapters = chapterList,
            currentChapterId = currentChapterId,
            translatedChapterMap = translatedChapterMap,
            lastReadChapterId = lastReadProgress?.chapterId,
            lastReadPercent = lastReadProgress?.percent,
            onChapterSelected = { ref ->
                model.requestSwitchChapter(ref.resolveChapterId() ?: "")
                showChapters = false
            },
            onOpenOriginalSite = {
                model.requestOpenExternalUrl(model.currentUrlForTracking())
                showChapters = false
            },
            onDismiss = { showChapters = false },
        )
    }

    // Needs both display config and state; if either is still null the flag is reset during
    // composition, so tapping the display button before they load closes the sheet at once.
    if (showDisplaySettings) {
        val cfg = displayConfig
        val st = displayState
        if (cfg != null && st != null) {
            ReaderDisplaySettingsSheet(
                config = cfg,
                state = st,
                onAction = { action ->
                    when (action) {
                        // Each action maps to one setter; theme restore carries no payload, the
                        // indent and alignment toggles carry a value, and the rest carry an id.
                        DisplayAction.RestoreThemeDefaults -> model.restoreThemeDefaults(context)
                        is DisplayAction.SelectTheme -> model.selectTheme(context, action.id)
                        is DisplayAction.SetFontScale -> model.setFontScale(context, action.id)
                        is DisplayAction.SetSourceFont -> model.setSourceFont(context, action.id)
                        is DisplayAction.SetTargetFont -> model.setTargetFont(context, action.id)
                        is DisplayAction.SetLineHeight -> model.setLineHeight(context, action.id)
                        is DisplayAction.SetPageMargin -> model.setPageMargin(context, action.id)
                        is DisplayAction.SetFirstLineIndent -> model.setFirstLineIndent(context, action.value)
                        is DisplayAction.SetBothEndsAlignment -> model.setBothEndsAlignment(context, action.value)
                    }
                },
                onDismiss = { showDisplaySettings = false },
            )
        } else {
            // displayConfig/displayState 未就绪时关闭弹窗
            showDisplaySettings = false
        }
    }
}
