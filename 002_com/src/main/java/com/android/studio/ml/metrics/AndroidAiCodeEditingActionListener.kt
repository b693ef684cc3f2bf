/*
 * Forwards each AI code editing action to the metrics service, translating the listener's enum
 * into the metrics action type.
 */
package com.android.studio.ml.metrics

import com.android.tools.idea.editing.metrics.CodeEditedMetricsService
import com.android.tools.idea.editing.metrics.CodeEditingAction as MetricsCodeEditingAction

/** Forwards AI code editing actions to [CodeEditedMetricsService]. */
class AndroidAiCodeEditingActionListener: AiCodeEditingActionListener {
  /**
   * The when is an exhaustive expression, so a new enum entry fails to compile until it gets a
   * mapping here.
   */
  override fun setCodeEditingAction(action: AiCodeEditingActionListener.CodeEditingAction) =
    CodeEditedMetricsService.getInstance().setCodeEditingAction(
      when (action) {
        AiCodeEditingActionListener.CodeEditingAction.AI_CODE_COMPLETION -> MetricsCodeEditingAction.AiCodeCompletion
        AiCodeEditingActionListener.CodeEditingAction.AI_CODE_GENERATION -> MetricsCodeEditingAction.AiCodeGeneration
        AiCodeEditingActionListener.CodeEditingAction.PASTE_FROM_AI_CHAT -> MetricsCodeEditingAction.PasteFromAiChat
      }
    )
}
