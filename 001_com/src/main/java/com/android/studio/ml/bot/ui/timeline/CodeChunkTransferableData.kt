package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.SmlConversation
import com.intellij.codeInsight.editorActions.TextBlockTransferableData
import java.awt.datatransfer.DataFlavor

/** Copied [text] of a code block, with the [chunk] it came from. */
class CodeChunkTransferableData(val chunk: SmlConversation.CodeChunk, val text: String) : TextBlockTransferableData {
  override fun getFlavor() = FLAVOR

  companion object {
    val FLAVOR = DataFlavor(CodeChunkTransferableData::class.java, "Code block")

    fun forCodeChunk(chunk: SmlConversation.CodeChunk, text: String) = CodeChunkTransferableData(chunk, text)
  }
}
