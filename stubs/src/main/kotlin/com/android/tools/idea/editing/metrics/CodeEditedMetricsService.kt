// Stand-in for the host's code-editing metrics: keeps the AI action that the next edits come from, recorded in the
// log and not sent.
package com.android.tools.idea.editing.metrics

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger

/** Where the code about to be edited comes from. */
sealed interface CodeEditingAction {
  data object AiCodeCompletion : CodeEditingAction
  data object AiCodeGeneration : CodeEditingAction
  data object PasteFromAiChat : CodeEditingAction
}

@Service
class CodeEditedMetricsService {
  /** The action set last, or null before any. */
  @Volatile var codeEditingAction: CodeEditingAction? = null
    private set

  fun setCodeEditingAction(action: CodeEditingAction) {
    codeEditingAction = action
    thisLogger().info("Code editing action: $action")
  }

  companion object {
    fun getInstance(): CodeEditedMetricsService = service()
  }
}
