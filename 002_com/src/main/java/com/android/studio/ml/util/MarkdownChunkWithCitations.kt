/*
 * Immutable value pairing a piece of markdown text with its citations, compared by value.
 */
package com.android.studio.ml.util

import androidx.compose.runtime.internal.StabilityInferred

import com.android.tools.idea.studiobot.Citation

@StabilityInferred(parameters = 0)
data class MarkdownChunkWithCitations(val text: String, val citations: List<Citation>)
