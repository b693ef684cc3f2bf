package com.google.aiplugin.agents.permissions

/** What the user chose for a [Permission]. */
abstract class PermissionState {
  open fun toSerializedString(): String = toString()

  companion object {
    val STATE_APPROVED = SimplePermissionState(PermissionDecision.APPROVED)
    val STATE_DENIED = SimplePermissionState(PermissionDecision.DENIED)
    val STATE_ASK = SimplePermissionState(null)
  }
}

/** One [decision] for every request, or null to ask each time. */
data class SimplePermissionState(val decision: PermissionDecision?) : PermissionState()
