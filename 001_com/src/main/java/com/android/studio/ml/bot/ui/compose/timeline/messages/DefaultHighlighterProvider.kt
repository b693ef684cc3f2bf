package com.android.studio.ml.bot.ui.compose.timeline.messages

import com.android.studio.ml.util.getSafeCoroutineScope
import com.intellij.openapi.editor.colors.EditorColorsListener
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import org.jetbrains.jewel.foundation.ExperimentalJewelApi
import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.foundation.code.highlighting.CodeHighlighter

/**
 * Implementation of [HighlighterProvider] that returns a [DefaultCodeHighlighter].
 */
@ExperimentalJewelApi
class DefaultHighlighterProvider(project: Project) : HighlighterProvider {
    override val language: MimeType = MimeType.Known.TEXT

    /**
     * Zero replay: only collectors active at emit time get a request, and emit waits until all of
     * them have received it.
     */
    private val reHighlightingRequests = MutableSharedFlow<Unit>(0)

    init {
        // Re-highlight whenever the editor color scheme changes.
        project.messageBus.connect(project.getSafeCoroutineScope())
            .subscribe(
                EditorColorsManager.TOPIC,
                EditorColorsListener {
                    // The listener is not a suspend function, so the suspending emit runs in a
                    // launched coroutine.
                    project.getSafeCoroutineScope().launch { reHighlightingRequests.emit(Unit) }
                },
            )
    }

    /**
     * Every highlighter from this provider shares one request flow, so one color scheme change
     * re-highlights all of them.
     */
    override fun getHighlighter(project: Project, scope: CoroutineScope): CodeHighlighter =
        DefaultCodeHighlighter(project, reHighlightingRequests)

    companion object {
        private val KEY = Key.create<DefaultHighlighterProvider>("sml.defaultHighlighterProvider")

        /**
         * The project's provider, built on the first call and reused after, so its subscription for
         * color changes is opened once a project.
         */
        fun getInstance(project: Project): DefaultHighlighterProvider =
            project.getUserData(KEY) ?: DefaultHighlighterProvider(project).also { project.putUserData(KEY, it) }
    }
}
