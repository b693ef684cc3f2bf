/*
 * Puts copied content on the clipboard in several flavors at once: HTML, plain text and markdown,
 * plus one flavor for each code insight data block. A paste target can then pick the flavor it
 * understands. fromCodeEditor builds one from a whole editor's text.
 */
package com.android.studio.ml.bot.clipboard

import com.intellij.codeInsight.editorActions.TextBlockTransferableData
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.HtmlChunk
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

/** Copied content as [html], plain [text] and [markdown], with the code insight [data] of the code it holds. */
class RichTextTransferable(val html: String, val text: String, val markdown: String, data: List<TextBlockTransferableData> = emptyList()) : Transferable {
  /**
   * In map addition later pairs win, so a data block whose flavor equals one of the three text
   * flavors replaces that text. A block with a null flavor is dropped.
   */
  private val contents = mapOf(HTML to html, DataFlavor.stringFlavor to text, MARKDOWN to markdown) + data.mapNotNull { d -> d.getFlavor()?.let { it to d } }

  override fun getTransferDataFlavors() = contents.keys.toTypedArray()

  override fun isDataFlavorSupported(flavor: DataFlavor) = flavor in contents

  /**
   * Asking for a flavor that is not in the map throws, as the Transferable contract requires.
   */
  override fun getTransferData(flavor: DataFlavor) = contents[flavor] ?: throw UnsupportedFlavorException(flavor)

  companion object {
    val HTML = DataFlavor("text/html;class=java.lang.String")
    val MARKDOWN = DataFlavor("text/markdown;class=java.lang.String")

    /** The code of [editor], with [data] about it. */
    fun fromCodeEditor(editor: Editor, project: Project, data: Array<TextBlockTransferableData>): RichTextTransferable {
      val code = editor.document.text
      // The code is HTML-escaped inside a pre element and fenced for markdown.
      return RichTextTransferable(HtmlChunk.text(code).wrapWith("pre").toString(), code, "```\n$code\n```", data.toList())
    }
  }
}
