package com.android.studio.ml.metrics

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.util.EventDispatcher

/**
 * Listener notified when certain AI-driven code editing actions
 * (such as AI code completion) are triggered.
 */
interface AiCodeEditingActionListener {
  /**
   * The kind of action that is about to be invoked.
   */
  enum class CodeEditingAction {
    /**
     * The when in AndroidAiCodeEditingActionListener must cover every constant, so adding one here
     * needs a mapping there.
     */
    AI_CODE_COMPLETION,
    AI_CODE_GENERATION,
    PASTE_FROM_AI_CHAT,
  }

  /** Sets the active code editing action to action. */
  fun setCodeEditingAction(action: CodeEditingAction)

  companion object {
    /** Extension point name for ML Code Edit metrics listeners. */
    val EP_NAME = ExtensionPointName.create<AiCodeEditingActionListener>("com.android.sml.aiCodeEditingActionListener")

    // The listener list is fetched through EP_NAME on every dispatch, so extensions added or
    // removed later are still reached.
    private val dispatcher = EventDispatcher.createMulticaster(AiCodeEditingActionListener::class.java, EP_NAME::extensionList)

    /** Sets the active code editing action on all registered listeners. */
    fun setCodeEditingAction(action: CodeEditingAction) = dispatcher.setCodeEditingAction(action)
  }
}
