package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.parse.CodeBlock
import com.android.studio.ml.designer.compose.utils.appendBlock as appendKotlinBlock
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

/** Merges code of an answer into a copy of a Java or Kotlin file, with a [CodeMerger] of the file's project. */
@Service
class JvmCodeMerger {
  fun mergeBlock(block: CodeBlock, userFile: PsiFile, docsOnly: Boolean = false) = CodeMerger(userFile.project).mergeBlock(block, userFile, docsOnly)

  fun mergeBlockAsComment(block: CodeBlock, userFile: PsiFile) = CodeMerger(userFile.project).mergeBlockAsComment(block, userFile)

  fun replaceSelection(block: CodeBlock, userFile: PsiFile, selectionRange: TextRange) =
    CodeMerger(userFile.project).replaceSelection(block, userFile, selectionRange)

  /** Adds the block's code after the file's, and its imports. */
  fun appendBlock(block: CodeBlock, userFile: PsiFile) = appendKotlinBlock(userFile.project, userFile, block)

  companion object {
    /** The merger, where the host has registered it. */
    fun getInstance(): JvmCodeMerger? = ApplicationManager.getApplication().getService(JvmCodeMerger::class.java)
  }
}
