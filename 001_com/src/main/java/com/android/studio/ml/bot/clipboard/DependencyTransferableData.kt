package com.android.studio.ml.bot.clipboard

import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.parse.DependencyInfo
import com.intellij.codeInsight.editorActions.TextBlockTransferableData
import java.awt.datatransfer.DataFlavor

/** The [dependencies] copied code needs, and the [metadata] of the answer it came from. */
class DependencyTransferableData(val dependencies: List<DependencyInfo>, val metadata: SmlMetadata) : TextBlockTransferableData {
  override fun getFlavor() = getDataFlavor()

  fun clone() = DependencyTransferableData(dependencies, metadata)

  companion object {
    private val FLAVOR = DataFlavor(DependencyTransferableData::class.java, "Dependencies")

    @JvmStatic fun getDataFlavor(): DataFlavor? = FLAVOR
  }
}
