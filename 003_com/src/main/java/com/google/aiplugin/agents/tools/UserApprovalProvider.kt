package com.google.aiplugin.agents.tools

/** Asks the user whether a tool may go ahead with what it is about to do. */
interface UserApprovalProvider {
  /** A decision already made, or [ApprovalStatus.AskForPermission]. */
  val approvalStatus: ApprovalStatus

  /** Suspends until the user decides. */
  suspend fun waitForApprovalDecision(): ApprovalStatus.Decision

  sealed interface ApprovalStatus {
    /** The user is to be asked. */
    object AskForPermission : ApprovalStatus

    sealed interface Decision : ApprovalStatus

    /** Approved with nobody asked. */
    object AutoApproved : Decision

    /** Approved by the user. */
    object Approved : Decision

    object Rejected : Decision
  }
}
