/*
 * Builds a display snapshot of the reader's translation settings, read from the shared AppSession
 * instance. Model and style names fall back to fixed labels when they are missing or blank, so
 * callers can show them without null checks. The glossary names become null instead.
 */
package com.evvabex.activity.activity.reader

import android.content.Context
import com.evvabex.activity.utils.AppSession

data class ReaderTranslateConfig(
    val modelName: String,
    val modelIconUrl: String?,
    val customGlossaryName: String?,
    val commonGlossaryName: String?,
    val glossaryIconUrl: String?,
    val styleName: String?,
) {
    companion object {
        @JvmStatic
        fun fromTranslateSet(context: Context): ReaderTranslateConfig {
            val appContext = context.applicationContext
            val settings = AppSession.getInstance()
            val webAiModel = settings.webAiModel
            val webStyle = settings.webStyle
            val webCustomDict = settings.webCustomDict
            val webCommonDict = settings.webCommonDict
            // takeIf drops empty or whitespace-only names. A model with a blank name therefore
            // shows the fallback label rather than an empty string.
            val modelName = webAiModel?.getShowName(appContext)?.takeIf { !it.isNullOrBlank() } ?: "默认模型"
            val customGlossaryName = webCustomDict?.name1?.takeIf { !it.isNullOrBlank() }
            val commonGlossaryName = webCommonDict?.name1?.takeIf { !it.isNullOrBlank() }
            val styleName = webStyle?.name?.takeIf { !it.isNullOrBlank() } ?: "未启用"
            // The glossary icon is read only from the common dictionary; the custom dictionary's
            // icon is never used.
            val glossaryIconUrl = webCommonDict?.icon?.takeIf { !it.isNullOrBlank() }
            // modelIconUrl is passed through as returned, without the blank check the other fields
            // get.
            return ReaderTranslateConfig(
                modelName = modelName,
                modelIconUrl = webAiModel?.getModelIcon(),
                customGlossaryName = customGlossaryName,
                commonGlossaryName = commonGlossaryName,
                glossaryIconUrl = glossaryIconUrl,
                styleName = styleName,
            )
        }
    }
}
