package com.android.studio.ml

/** An event about code the user added, reported to [SmlCodeAddedListener]s. */
sealed class SmlCodeReportEvent {
  /** Where added code came from. */
  enum class Source { UNKNOWN, TYPING, IDE_ACTION, AI_CODE_COMPLETION, AI_CODE_GENERATION }

  /** [addedCharacterCount] characters were added from [source]. */
  data class CodeAdded(val addedCharacterCount: Int, val source: Source) : SmlCodeReportEvent()
}
