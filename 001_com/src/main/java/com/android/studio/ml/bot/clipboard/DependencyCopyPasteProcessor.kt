/*
 * Passes dependency suggestions through the clipboard. Nothing is collected at copy time. At paste
 * time extractTransferableData reads a DependencyTransferableData from the pasted content, and
 * processTransferableData hands its dependencies and metadata to suggestDependencies.
 */
package com.android.studio.ml.bot.clipboard

import com.intellij.codeInsight.CodeInsightSettings
import com.intellij.codeInsight.editorActions.CopyPastePostProcessor
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiFile

import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.IOException

/**
 * Reads [DependencyTransferableData] from pasted content and suggests adding the dependencies it
 * lists. It doesn't do any processing at the copy time, just at paste time.
 */
class DependencyCopyPasteProcessor : CopyPastePostProcessor<DependencyTransferableData>() {
  override fun collectTransferableData(
    file: PsiFile,
    editor: Editor,
    startOffsets: IntArray,
    endOffsets: IntArray,
  ): List<DependencyTransferableData> {
    // We don't use it, it's just at paste time we call the showDialogIfShouldSuggestDependencies
    // method.
    return mutableListOf()
  }

  override fun processTransferableData(
    project: Project,
    editor: Editor,
    bounds: RangeMarker,
    caretOffset: Int,
    indented: Ref<in Boolean?>,
    values: MutableList<out DependencyTransferableData>,
  ) {
    // Zero values or more than one value skip both the suggestion and the super call.
    val value = values.singleOrNull() ?: return
    suggestDependencies(project, value.dependencies, value.metadata)
    super.processTransferableData(project, editor, bounds, caretOffset, indented, values)
  }

  override fun extractTransferableData(content: Transferable): List<DependencyTransferableData> {
    // When the add-imports-on-paste setting is NO, nothing is extracted, so no dependency
    // suggestion follows the paste.
    if (CodeInsightSettings.getInstance().ADD_IMPORTS_ON_PASTE != CodeInsightSettings.NO) {
      return try {
        // A null flavor leaves nothing to request from the content, so the result is an empty
        // list.
        val supportedDataFlavor =
          DependencyTransferableData.getDataFlavor() ?: return emptyList<DependencyTransferableData>()
        return listOf<DependencyTransferableData>(
          (content.getTransferData(supportedDataFlavor) as? DependencyTransferableData)?.clone()
            ?: return emptyList<DependencyTransferableData>()
        )
      } catch (ignored: UnsupportedFlavorException) {
        emptyList()
      } catch (ignored: IOException) {
        emptyList()
      }
    }
    return emptyList()
  }
}
