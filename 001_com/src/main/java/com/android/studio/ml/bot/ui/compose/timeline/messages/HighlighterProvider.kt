package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.ui.text.AnnotatedString
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.foundation.code.highlighting.CodeHighlighter

/**
 * Provide [CodeHighlighter]s for different [MimeType]s. This is an interface in order to support
 * easily adding new highlighters such as diff.
 */
interface HighlighterProvider {
    /**
     * The supported [MimeType].
     */
    val language: MimeType

    /**
     * Get a [CodeHighlighter] for the current [Project] and [CoroutineScope].
     */
    fun getHighlighter(project: Project, scope: CoroutineScope): CodeHighlighter

    companion object {
        /**
         * The first registered provider whose language matches wins, so registration order decides
         * between providers for the same type.
         */
        val EP_NAME = ExtensionPointName.create<HighlighterProvider>("com.android.sml.highlightingProvider")

        fun getHighlighter(project: Project, scope: CoroutineScope): CodeHighlighter =
            object : CodeHighlighter {
                // Providers are looked up again on every highlight call, not cached.
                override fun highlight(code: String, mimeType: MimeType): Flow<AnnotatedString> {
                    var highlighter =
                        EP_NAME.extensionList.firstOrNull { it.language == mimeType }

                    // Retry with the base mime type; if nothing matches, just show text.
                    if (highlighter == null) {
                        // With no match, the project's one default provider is used.
                        highlighter =
                            EP_NAME.extensionList.firstOrNull {
                                // The second pass matches on base(), but the unchanged mimeType is
                                // still passed on at the end.
                                it.language == mimeType.base()
                            } ?: DefaultHighlighterProvider.getInstance(project)
                    }

                    return highlighter.getHighlighter(project, scope).highlight(code, mimeType)
                }
            }
    }
}
