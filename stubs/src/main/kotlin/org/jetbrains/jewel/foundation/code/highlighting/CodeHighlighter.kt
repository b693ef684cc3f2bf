// Stands in for Jewel's code highlighter interface and the composition's current highlighter (none: plain text).
package org.jetbrains.jewel.foundation.code.highlighting

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import org.jetbrains.jewel.foundation.code.MimeType

fun interface CodeHighlighter {
  fun highlight(code: String, mimeType: MimeType): Flow<AnnotatedString>
}

val LocalCodeHighlighter = staticCompositionLocalOf { CodeHighlighter { code, _ -> flowOf(AnnotatedString(code)) } }
