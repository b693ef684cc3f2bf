/*
 * Builds in-memory Java PSI files from chat code blocks and the clipboard payload for copying
 * those blocks. getDisplayFile parses the block text as a Java file once indexing is done.
 * getTransferable turns the block's qualifications into reference data and bundles it with the
 * block's dependency data for the editor copy.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.bot.clipboard.DependencyTransferableData
import com.android.studio.ml.bot.clipboard.RichTextTransferable
import com.android.studio.ml.bot.parse.CodeBlock
import com.android.tools.idea.studiobot.MimeType
import com.intellij.codeInsight.editorActions.ReferenceData
import com.intellij.codeInsight.editorActions.ReferenceTransferableData
import com.intellij.codeInsight.editorActions.TextBlockTransferableData
import com.intellij.ide.highlighter.JavaFileType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.util.LocalTimeCounter
import java.awt.datatransfer.Transferable

/** Provides display files for Java code */
class JavaDisplayFileProvider : DisplayFileProvider {
  override val language: MimeType = MimeType.JAVA

  override fun getDisplayFile(project: Project, codeBlock: CodeBlock): PsiFile {
    // Waits until the project leaves dumb mode and then runs the parse inside a read action, so
    // the PSI is built with indexes available.
    return DumbService.getInstance(project).runReadActionInSmartMode(
      Computable {
        val factory = PsiFileFactory.getInstance(project)
        // The current LocalTimeCounter value is used as the modification stamp, and event-system
        // support is enabled for the created file.
        factory.createFileFromText(
          "$fakeFileName.java",
          JavaFileType.INSTANCE,
          codeBlock.text,
          LocalTimeCounter.currentTime(),
          true
        )
      }
    )
  }

  override fun getTransferable(
    editor: Editor,
    block: CodeBlock,
    project: Project
  ): Transferable {
    // Each qualification maps a text range in the block to a dotted name; the part after the last
    // dot decides how that name is split.
    val referenceData = block.qualifications.map {
      val lowercaseLastElement = it.value.substringAfterLast(".")
      ReferenceData(
        it.key.startOffset,
        it.key.endOffset,
        it.value.let {
          // A lowercase last part is treated as a member: "java.util.Collections.emptyList" gives
          // class "java.util.Collections" and member "emptyList". An uppercase last part keeps the
          // whole name as the class with no member, as with "java.util.List".
          if (lowercaseLastElement.first().isLowerCase()) {
            it.substringBeforeLast(".")
          } else {
            it
          }
        },
        it.value.let { if (lowercaseLastElement.first().isLowerCase()) lowercaseLastElement else null }
      )
    }.let {
      ReferenceTransferableData(it.toTypedArray())
    }
    val dependencyData = DependencyTransferableData(block.dependencies, block.metadata)
    // Both data objects are passed together, so the editor copy carries the references and the
    // dependencies along with the text.
    return RichTextTransferable.fromCodeEditor(
      editor,
      project,
      arrayOf<TextBlockTransferableData>(referenceData, dependencyData)
    )
  }
}
