package com.android.studio.ml.metrics

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.util.concurrent.atomic.AtomicReference

/** Kinds of edit the assistant makes in the editor. */
enum class CodeEditingAction { AiCodeCompletion }

/** Holds the assistant's code editing action in progress, so that the edits it makes can be told from the user's. */
@Service
class SmlCodeEditedMetricsService {
  private val action = AtomicReference<CodeEditingAction?>()

  fun setCodeEditingAction(codeEditingAction: CodeEditingAction) = action.set(codeEditingAction)

  companion object {
    fun getInstance(): SmlCodeEditedMetricsService = service()
  }
}
