package com.android.studio.ml

/** How the code blocks of an answer are integrated into the project. */
sealed class IntegrateCodeBlockMetadata {
  /** Code block [codeBlockIndex] of the answer gives [filePath] the text [newText]. */
  data class FileChange(val filePath: String, val newText: String, val codeBlockIndex: Int) : IntegrateCodeBlockMetadata()

  data class FileChanges(val changes: List<FileChange>) : IntegrateCodeBlockMetadata()
}
