// Stand-in for the host's code folding manager: the host editor's fold regions all come from the plug-in, so an update has no language folds to rebuild.
package com.intellij.codeInsight.folding

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

open class CodeFoldingManager {
  open fun scheduleAsyncFoldingUpdate(editor: Editor) {}
  open fun updateFoldRegions(editor: Editor) {}

  companion object {
    @JvmStatic fun getInstance(project: Project): CodeFoldingManager =
      project.getService(CodeFoldingManager::class.java) ?: CodeFoldingManager()
  }
}
