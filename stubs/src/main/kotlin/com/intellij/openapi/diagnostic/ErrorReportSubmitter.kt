// Stand-in for the host's error report submitter (registered on `com.intellij.errorHandler`), the logged error it is given and the outcome it hands back.
package com.intellij.openapi.diagnostic

import java.awt.Component
import java.util.function.Consumer

/** A logged error: its message and what was thrown. */
class IdeaLoggingEvent(val message: String?, val throwable: Throwable)

/** How a report went. */
class SubmittedReportInfo(val status: SubmissionStatus) {
  enum class SubmissionStatus { NEW_ISSUE, FAILED }
}

/** Sends the logged errors that the user reports from the IDE's errors view. */
abstract class ErrorReportSubmitter {
  /** The text of the errors view's report button. */
  abstract val reportActionText: String

  /** Reports [events], with the user's [additionalInfo]; [consumer] is told how it went. False when nothing was tried. */
  abstract fun submit(events: Array<IdeaLoggingEvent>, additionalInfo: String?, parentComponent: Component, consumer: Consumer<SubmittedReportInfo>): Boolean
}
