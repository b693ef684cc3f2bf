package com.android.studio.ml.metrics

/**
 * Type of action that has been detected by the [ActionHistoryTracker].
 */
sealed interface ActionType {
  @JvmInline value class Typing(val char: Char) : ActionType
  @JvmInline value class Action(val actionId: String) : ActionType

  companion object {
    /**
     * This is an Action, so code matching on Action also receives it.
     */
    val UNKNOWN_ACTION = Action("Unknown")
  }
}
