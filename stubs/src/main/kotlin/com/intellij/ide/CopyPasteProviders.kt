// Stand-in for the host's copy and paste handlers of a component.
package com.intellij.ide

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.DataContext

interface CopyProvider {
  fun performCopy(dataContext: DataContext)
  fun isCopyEnabled(dataContext: DataContext): Boolean
  fun isCopyVisible(dataContext: DataContext): Boolean
  fun getActionUpdateThread() = ActionUpdateThread.EDT
}

interface PasteProvider {
  fun performPaste(dataContext: DataContext)
  fun isPastePossible(dataContext: DataContext): Boolean
  fun isPasteEnabled(dataContext: DataContext): Boolean
  fun getActionUpdateThread() = ActionUpdateThread.EDT
}
