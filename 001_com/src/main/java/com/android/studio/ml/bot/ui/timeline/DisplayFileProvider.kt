package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.clipboard.DependencyTransferableData
import com.android.studio.ml.bot.clipboard.RichTextTransferable
import com.android.studio.ml.bot.parse.CodeBlock
import com.android.studio.ml.bot.parse.fileType
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.util.LocalTimeCounter
import java.awt.datatransfer.Transferable

/** The name, without extension, of the files code blocks are shown in. */
internal const val fakeFileName = "CodeBlock"

/** Makes the file a code block of its [language] is shown in, and what copying the block gives. */
interface DisplayFileProvider {
  val language: MimeType

  fun getDisplayFile(project: Project, codeBlock: CodeBlock): PsiFile

  /** The block's text, with the dependencies it needs for the paste to offer. */
  fun getTransferable(editor: Editor, block: CodeBlock, project: Project): Transferable =
    RichTextTransferable.fromCodeEditor(editor, project, arrayOf(DependencyTransferableData(block.dependencies, block.metadata)))

  companion object {
    val EP_NAME = ExtensionPointName.create<DisplayFileProvider>("com.android.sml.displayFileProvider")

    /** The provider registered for [language], else one making a file of the language's file type. */
    fun getInstance(language: MimeType): DisplayFileProvider =
      EP_NAME.extensionList.firstOrNull { it.language == language.base() } ?: object : DisplayFileProvider {
        override val language = language

        override fun getDisplayFile(project: Project, codeBlock: CodeBlock): PsiFile {
          val type = fileType(language) ?: PlainTextFileType.INSTANCE
          return PsiFileFactory.getInstance(project)
            .createFileFromText("$fakeFileName.${type.defaultExtension}", type, codeBlock.text, LocalTimeCounter.currentTime(), true)
        }
      }
  }
}

private val ORIGINAL_CODE_CHUNK = Key.create<SmlConversation.CodeChunk>("sml.display.originalCodeChunk")
private val CITATIONS = Key.create<() -> List<Citation>>("sml.display.citations")

/** Keeps with a code block's display file the chunk it shows. */
fun VirtualFile.setOriginalCodeChunk(chunk: SmlConversation.CodeChunk) = putUserData(ORIGINAL_CODE_CHUNK, chunk)

/** Keeps with a code block's display file where its citations are found. */
fun VirtualFile.setCitations(citations: () -> List<Citation>) = putUserData(CITATIONS, citations)
