package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.parse.CodeBlock
import com.android.studio.ml.bot.parse.fileType
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager

/** Writes a code block of its [language] into a new file: by default one named after the block's first class, in [getTargetFolder]. */
open class DefaultInsertionProcessor {
  open val language: MimeType = MimeType.TEXT

  /** The new file, opened when [openFileInEditor]; null when there is no folder for it. */
  open fun insertCodeBlockIntoNewFile(
    block: CodeBlock,
    openFileInEditor: Boolean,
    project: Project,
    parentAction: ChunkAction,
    afterFileCreation: () -> Unit,
  ): PsiFile? {
    val folder = getTargetFolder(project, block)?.virtualFile ?: project.guessProjectDir() ?: return null
    val name = Regex("""\b(?:class|interface|object|enum)\s+(\w+)""").find(block.text)?.groupValues?.get(1) ?: "Snippet"
    val extension = fileType(block.language ?: MimeType.TEXT)?.defaultExtension ?: "txt"
    val file = runWriteAction {
      val fileName = generateSequence(1) { it + 1 }.map { if (it == 1) "$name.$extension" else "$name$it.$extension" }.first { folder.findChild(it) == null }
      folder.createChildData(this, fileName).also { it.setBinaryContent(block.text.toByteArray(it.charset)) }
    }
    if (openFileInEditor) FileEditorManager.getInstance(project).openFile(file, true)
    afterFileCreation()
    return PsiManager.getInstance(project).findFile(file)
  }

  companion object {
    val EP_NAME = ExtensionPointName.create<DefaultInsertionProcessor>("com.android.sml.insertionProcessor")

    /** The processor registered for [language], else the default one. */
    fun getInstance(language: MimeType): DefaultInsertionProcessor =
      EP_NAME.extensionList.firstOrNull { it.language == language.base() } ?: DefaultInsertionProcessor()
  }
}
