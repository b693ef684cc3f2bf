package com.android.studio.ml

import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

/** A [file] with the user's carets in it; no carets when it isn't open in an editor. */
data class FileContext(val file: VirtualFile, val caretInfos: List<CaretInfo>) {
  /** A caret at [offset], with its selection (empty when nothing is selected). */
  data class CaretInfo(val offset: Int, val selectionRange: TextRange)
}
