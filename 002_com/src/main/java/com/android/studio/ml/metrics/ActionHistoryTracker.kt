package com.android.studio.ml.metrics

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.ex.AnActionListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineScope

/**
 * Passively tracks the most recently executed [AnAction] or typed character.
 *
 * The message bus subscription is bound to [scope], so the listener is
 * disconnected when that scope ends.
 */
@Service
class ActionHistoryTracker(val scope: CoroutineScope) : AnActionListener {
  /** Most recently received action. */
  @Volatile var lastAction: ActionType = ActionType.UNKNOWN_ACTION

  init {
    // Subscribing here starts tracking as soon as the service is created. Connecting to scope ends
    // the subscription together with that scope.
    ApplicationManager.getApplication().messageBus.connect(scope).subscribe(AnActionListener.TOPIC, this)
  }

  /**
   * Typing and actions share one field, so lastAction holds whichever event of either kind came
   * last.
   */
  override fun beforeEditorTyping(c: Char, dataContext: DataContext) {
    lastAction = ActionType.Typing(c)
  }

  override fun beforeActionPerformed(action: AnAction, event: AnActionEvent) {
    // Actions without a registered ID are stored as UNKNOWN_ACTION, so lastAction never holds
    // null.
    lastAction = ActionManager.getInstance().getId(action)?.let { ActionType.Action(it) }
      ?: ActionType.UNKNOWN_ACTION
  }

  companion object {
    fun getInstance(): ActionHistoryTracker = service()
  }
}
