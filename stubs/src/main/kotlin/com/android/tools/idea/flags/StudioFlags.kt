// Stand-in for the host's feature flags: each flag is off unless the system property of its id is true.
package com.android.tools.idea.flags

class BooleanFlag(private val id: String) {
  fun get() = java.lang.Boolean.getBoolean(id)
}

object StudioFlags {
  val STUDIOBOT_INLINE_CODE_COMPLETION_CES_TELEMETRY_ENABLED = BooleanFlag("studiobot.inline.code.completion.ces.telemetry.enabled")
  val STUDIOBOT_INLINE_CODE_COMPLETION_FILE_CONTEXT_ENABLED = BooleanFlag("studiobot.inline.code.completion.file.context.enabled")
  val JOURNEYS_WITH_GEMINI_EXECUTION = BooleanFlag("journeys.with.gemini.execution")
  val COMMIT_MESSAGE_SUGGESTION = BooleanFlag("commit.message.suggestion")
}
