package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/** An approval provider that asks until its decision is set, such as by the user's choice. */
class SettableApprovalProvider : UserApprovalProvider {
  private val decision = MutableStateFlow<ApprovalStatus.Decision?>(null)

  override val approvalStatus: ApprovalStatus get() = decision.value ?: ApprovalStatus.AskForPermission

  override suspend fun waitForApprovalDecision() = decision.filterNotNull().first()

  fun setDecision(value: ApprovalStatus.Decision) {
    decision.value = value
  }
}
