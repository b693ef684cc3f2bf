package com.android.studio.ml.bot.ui.compose.timeline.messages

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.foundation.code.highlighting.CodeHighlighter

/** The project's DefaultHighlighterProvider, whose init block opens a message bus subscription for color changes. */
private val DEFAULT_HIGHLIGHTER_PROVIDER = Key.create<DefaultHighlighterProvider>("sml.diff.defaultHighlighterProvider")

class DiffHighlighterProvider : HighlighterProvider {
    override val language: MimeType = DIFF_MIMETYPE

    /**
     * The first call for a project builds its DefaultHighlighterProvider, and later calls reuse it, so
     * the subscription is opened once a project.
     */
    override fun getHighlighter(project: Project, scope: CoroutineScope): CodeHighlighter =
        DiffCodeHighlighter(
            project,
            highlighterProvider = project.getUserData(DEFAULT_HIGHLIGHTER_PROVIDER)
                ?: DefaultHighlighterProvider(project).also { project.putUserData(DEFAULT_HIGHLIGHTER_PROVIDER, it) },
            scope = scope,
        )
}
