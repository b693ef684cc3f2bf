// Stand-in for the host's copied-text data: text with the code insight data of its code, and the references it holds.
package com.intellij.codeInsight.editorActions

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

/** Data about copied code, under its own [flavor][getFlavor]. */
interface TextBlockTransferableData {
  fun getFlavor(): DataFlavor?
}

/** Copied [text], with [data] about it. */
class TextBlockTransferable(private val text: String, data: Collection<TextBlockTransferableData>, rawText: String?) : Transferable {
  private val data = data.mapNotNull { d -> d.getFlavor()?.let { it to d } }.toMap()

  override fun getTransferDataFlavors() = (listOf(DataFlavor.stringFlavor) + data.keys).toTypedArray()

  override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.stringFlavor || flavor in data

  override fun getTransferData(flavor: DataFlavor): Any = if (flavor == DataFlavor.stringFlavor) text else data[flavor] ?: throw UnsupportedFlavorException(flavor)
}

/** A class, or its [staticMemberName], referred to by the copied text from [startOffset] to [endOffset]. */
class ReferenceData(@JvmField val startOffset: Int, @JvmField val endOffset: Int, @JvmField val qClassName: String, @JvmField val staticMemberName: String?)

class ReferenceTransferableData(val data: Array<ReferenceData>) : TextBlockTransferableData {
  override fun getFlavor() = FLAVOR

  companion object {
    private val FLAVOR = DataFlavor(ReferenceTransferableData::class.java, "References")
  }
}
