package com.android.studio.ml.prompting

import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ContextDrawerAttachment
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFileManager

/**
 * The file of this attachment with its current text, and the selection if it is one; null for a
 * folder, a missing file or one without text.
 */
fun ContextDrawerAttachment.toContextFileOrNull(): Prompt.ContextFile? {
  val file = VirtualFileManager.getInstance().findFileByNioPath(path)?.takeUnless { it.isDirectory } ?: return null
  val text = FileDocumentManager.getInstance().getDocument(file)?.text ?: return null
  val range = (this as? Attachment.TextFile)?.selection?.let { TextRange(it.min, it.max) }
  return Prompt.ContextFile(file, text, attachedByUser, range)
}
