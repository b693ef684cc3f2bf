/*
 * Suspends a tool until the user approves it; onApproved sets the Compose-observable approved flag
 * and completes the deferred that waitForApproval awaits.
 */
package com.android.studio.ml.bot.agents.tools

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CompletableDeferred

abstract class WaitForApprovalToolUIController<Args> : ToolUIController<Args> {
  var approved: Boolean by mutableStateOf(false)
    private set

  private val approvalCompletable = CompletableDeferred<Unit>()

  fun onApproved() {
    approved = true
    // Calls to waitForApproval made after this return at once.
    approvalCompletable.complete(Unit)
  }

  suspend fun waitForApproval() = approvalCompletable.await()
}
