package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.ui.text.TextRange
import com.android.studio.ml.bot.commands.InterpreterResult
import com.android.tools.idea.studiobot.prompts.Prompt
import org.jetbrains.annotations.VisibleForTesting

/**
 * A callback to perform an action when the user clicks a related suggestion.
 *
 * Takes the related suggestion prompt as a parameter.
 */
internal typealias OnRelatedSuggestionClicked = (String) -> Unit

/** Represents the different types of messages that can be sent. */
@VisibleForTesting
internal sealed interface SubmittedQuery {
    /** A user query that was sent. */
    data class UserQuery(
        val query: String,
        val attachments: List<Attachment>,
        // Defaults to the query itself.
        val displayText: String = query,
        val inlineReferenceRanges: List<TextRange>,
    ) : SubmittedQuery

    /** An external query that was sent. */
    data class ExternalQuery(val prompt: Prompt, val displayText: String, val isMarkdown: Boolean) :
        SubmittedQuery

    /** A query that was sent and returned with an answer. */
    data class QueryWithAnswer(
        val query: String,
        val status: InterpreterResult.Status,
        val response: String
    ) : SubmittedQuery
}
