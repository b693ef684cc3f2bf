package com.android.studio.ml.bot.ui.compose.timeline.messages

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.foundation.code.highlighting.CodeHighlighter

class DiffHighlighterProvider : HighlighterProvider {
    override val language: MimeType = DIFF_MIMETYPE

    /**
     * Every call shares the project's DefaultHighlighterProvider, so no call opens another message
     * bus subscription for color changes.
     */
    override fun getHighlighter(project: Project, scope: CoroutineScope): CodeHighlighter =
        DiffCodeHighlighter(
            project,
            highlighterProvider = DefaultHighlighterProvider.getInstance(project),
            scope = scope,
        )
}
