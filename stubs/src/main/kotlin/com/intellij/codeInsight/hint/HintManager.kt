// Stand-in for the host's editor hints: a short message shown at the caret.
package com.intellij.codeInsight.hint

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor

abstract class HintManager {
  abstract fun showInformationHint(editor: Editor, text: String)

  companion object {
    fun getInstance(): HintManager = ApplicationManager.getApplication().getService(HintManager::class.java)
  }
}
