package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/** An approval provider that asks until its decision is set, such as by the user's choice. */
class SettableApprovalProvider : UserApprovalProvider {
  private val decision = MutableStateFlow<ApprovalStatus.Decision?>(null)
  private val asking = MutableStateFlow(false)

  /** Whether a tool waits for the decision, which is still to be made: the user is to be asked. */
  val isAsking: StateFlow<Boolean> get() = asking

  override val approvalStatus: ApprovalStatus get() = decision.value ?: ApprovalStatus.AskForPermission

  override suspend fun waitForApprovalDecision(): ApprovalStatus.Decision {
    asking.value = decision.value == null
    return decision.filterNotNull().first()
  }

  fun setDecision(value: ApprovalStatus.Decision) {
    decision.value = value
    asking.value = false
  }
}
