// Stand-in for the host's "expand all" folding action.
package com.intellij.codeInsight.folding.impl.actions

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.FoldingModelEx

class ExpandAllRegionsAction {
  fun actionPerformed(editor: Editor, dataContext: DataContext) {
    val model = editor.foldingModel as FoldingModelEx
    model.runBatchFoldingOperation { model.getRegionsOverlappingWith(0, editor.document.textLength).forEach { it.isExpanded = true } }
  }
}
