package com.android.studio.ml.bot.ui.timeline

import androidx.compose.ui.text.TextRange

import com.android.studio.ml.bot.ui.compose.timeline.Attachment

/**
 * Represents an interaction from the user with the timeline.
 *
 * It can contain a [query] and optionally [attachments].
 *
 * [displayText] and [inlineReferenceRanges] are used to display only [displayText]
 * instead of the full [query].
 */
data class BotTimelineQuery(
  val query: String,
  val attachments: List<Attachment> = listOf(),
  val displayText: String = query,
  val inlineReferenceRanges: List<TextRange> = listOf(),
)
