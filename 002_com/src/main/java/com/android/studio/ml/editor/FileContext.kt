package com.android.studio.ml.editor

import com.intellij.openapi.vfs.VirtualFile
import kotlin.ranges.IntRange

/**
 * Corresponds to a file with content relevant to the user prompt, specifying where in the file the
 * cursor sits and/or what regions are selected.
 */
data class FileContext(
  val file: VirtualFile,
  /** Empty when the file is not open in an editor. */
  val caretInfos: List<CaretInfo>,
) {
  data class CaretInfo(val offset: Int, val selectionRange: IntRange? = null) {
    init {
      selectionRange?.let {
        // IntRange is inclusive, so a one-character range is rejected too: 3..3 fails, 3..4
        // passes.
        require(it.last > it.first) { "Selection range must be non-empty!" }
      }
    }

    fun hasSelection(): Boolean = selectionRange != null
  }

  /**
   * False for files not open in an editor, since they have no carets.
   */
  fun hasSelection(): Boolean = caretInfos.any { it.hasSelection() }

  fun isOpenInEditor(): Boolean = caretInfos.isNotEmpty()
}
