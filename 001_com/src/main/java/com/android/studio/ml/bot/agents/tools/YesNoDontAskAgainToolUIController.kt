/*
 * Holds a yes/no confirmation for a tool, where approved stays null until onApproval or
 * onRejection sets it and completes the deferred that waitForDecision awaits. A stored
 * don't-ask-again choice approves the tool during construction.
 */
package com.android.studio.ml.bot.agents.tools

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CompletableDeferred

abstract class YesNoDontAskAgainToolUIController<Args> : ToolUIController<Args> {
  var approved: Boolean? by mutableStateOf(null)
    private set
  var showButtons: Boolean by mutableStateOf(true)

  private val decisionMadeCompletable = CompletableDeferred<Unit>()

  init {
    // Because this runs in init, a true result leaves approved true and waitForDecision returning
    // at once, before any UI reads the state.
    if (isDoNotAskForAgentConfirmationAgain()) {
      onApproval()
    }
  }

  fun onApproval() {
    approved = true
    decisionMadeCompletable.complete(Unit)
  }

  fun onRejection() {
    approved = false
    decisionMadeCompletable.complete(Unit)
  }

  fun onDoNotAskAgain() {
    // The flag is stored before approving, so later controllers approve in their own init.
    setDoNotAskForAgentConfirmationAgain(true)
    onApproval()
  }

  suspend fun waitForDecision() = decisionMadeCompletable.await()
}
