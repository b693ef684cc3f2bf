package com.android.studio.ml

/** An action that `.aiexclude` rules kept from reading a file; a null field means this event does not tell. */
data class AiExcludeEvent(
  val pasteBlocked: Boolean? = null,
  val intentionActionBlocked: Boolean? = null,
  val passiveActionBlocked: Boolean? = null,
  val contextBlocked: Boolean? = null,
)
