// Stands in for Jewel's code highlighter interface.
package org.jetbrains.jewel.foundation.code.highlighting

import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.flow.Flow
import org.jetbrains.jewel.foundation.code.MimeType

fun interface CodeHighlighter {
  fun highlight(code: String, mimeType: MimeType): Flow<AnnotatedString>
}
