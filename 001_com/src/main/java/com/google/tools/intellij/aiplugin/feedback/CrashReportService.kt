/*
 * Posts one plain-text crash report through the caller's connection factory and fails when the
 * server refuses it.
 */
package com.google.tools.intellij.aiplugin.feedback

import com.google.cloud.tools.intellij.feedback.HttpConnectionFactory
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** Sends crash reports: the product's feedback data, the description and the stack trace. */
@Service
class CrashReportService {
  fun submitCrashReport(connectionFactory: HttpConnectionFactory, cause: Throwable, description: String) {
    // Feedback data comes first, then the description line and a blank line before the stack
    // trace.
    val report = FeedbackSerializerService.getInstance().serialize() + "\ndescription: $description\n\n" + cause.stackTraceToString()
    val status = connectionFactory.post(CRASH_REPORT_URL, report)
    // Any status outside 200..299, such as 500, throws IllegalStateException to the caller.
    check(status in 200..299) { "The crash report was refused ($status)" }
  }

  companion object {
    const val CRASH_REPORT_URL = "https://clients2.google.com/cr/report"

    fun getInstance(): CrashReportService = service()
  }
}
