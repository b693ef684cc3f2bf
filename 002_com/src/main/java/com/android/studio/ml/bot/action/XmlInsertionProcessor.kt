/*
 * Turns a generated XML code block into a new resource file by passing its fixed text to the
 * Android plugin service, then looking up the PSI file for the result; other insertion behaviour
 * comes from DefaultInsertionProcessor.
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.AndroidPluginServices
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.parse.CodeBlock
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager

/** Default insertion processor for XML. */
class XmlInsertionProcessor : DefaultInsertionProcessor() {
  override val language: MimeType = MimeType.XML

  override fun insertCodeBlockIntoNewFile(
    block: CodeBlock,
    openFileInEditor: Boolean,
    project: Project,
    parentAction: ChunkAction,
    afterFileCreation: () -> Unit,
  ): PsiFile? {
    // With no plugin service, this returns null right away, and afterFileCreation is never called.
    val service = AndroidPluginServices.current() ?: return null
    val vf = service.addResourceFile(project, block.fixedText, false)
    // The PSI lookup runs inside a read action, as IntelliJ requires for PSI access; a null
    // virtual file still runs afterFileCreation and returns null.
    val file = vf?.let { runReadAction { PsiManager.getInstance(project).findFile(it) } }
    afterFileCreation()
    return file
  }
}
