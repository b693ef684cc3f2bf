/*
 * Application service that holds the current code-adding action: set it before an edit, record
 * document changes under it, then clear it.
 */
package com.android.studio.ml.metrics

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.event.DocumentEvent

interface SmlCodeAddedMetricsService {
  fun setCodeAddingAction(action: CodeAddingAction)

  fun clearCodeAddingAction()

  fun recordCodeAdded(event: DocumentEvent)

  companion object {
    fun getInstance(): SmlCodeAddedMetricsService = service()
  }
}
