// Stand-in for the host's local history: named actions grouping changes under an activity; no history is stored.
package com.intellij.history

class ActivityId(val providerId: String, val kind: String)

fun interface LocalHistoryAction {
  fun finish()
}

class LocalHistory private constructor() {
  fun startAction(name: String?, activityId: ActivityId?) = LocalHistoryAction {}

  companion object {
    private val instance = LocalHistory()
    @JvmStatic fun getInstance() = instance
  }
}
