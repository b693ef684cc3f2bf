// Stand-in for the cloud tools' error reporting: the report's product data, the submitter base and the HTTP connections; crash reports are kept on disk, nothing is sent.
package com.google.cloud.tools.intellij.feedback

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.ErrorReportSubmitter
import com.intellij.openapi.diagnostic.IdeaLoggingEvent
import com.intellij.openapi.diagnostic.SubmittedReportInfo
import com.intellij.openapi.project.Project
import java.awt.Component
import java.io.File
import java.util.function.Consumer

/** The product data a feedback or crash report carries. */
abstract class FeedbackSerializerServiceBase {
  abstract fun getInstallerPackageName(): String
  abstract fun getPackageName(): String
  abstract fun getPluginVersion(): String
  abstract fun getExperimentIds(): List<Int>
  abstract fun getExperimentFlags(): String
  abstract fun getAdditionalProductSpecificData(): Map<String, String>

  /** The report's fields, one `key: value` a line. */
  fun serialize(): String = (mapOf("package" to getPackageName(), "installer" to getInstallerPackageName(), "version" to getPluginVersion(),
    "experimentIds" to getExperimentIds().joinToString(","), "experimentFlags" to getExperimentFlags()) + getAdditionalProductSpecificData())
    .entries.joinToString("\n") { "${it.key}: ${it.value}" }
}

class GoogleAnonymousFeedbackTask {
  /** Sends one error report; gives the report's id. */
  interface FeedbackSender {
    fun sendFeedback(cause: Throwable, errorDescription: String?): String
  }
}

/** The host's error report submitter: submits an IDE error through [feedbackSender] and tells the user how it went. */
abstract class GoogleFeedbackErrorReporterBase : ErrorReportSubmitter() {
  abstract val feedbackSender: GoogleAnonymousFeedbackTask.FeedbackSender
  abstract override val reportActionText: String
  abstract fun notifySuccess(project: Project?)
  abstract fun notifyFailure(project: Project?, message: String?)

  /** Reports [cause]; false when it could not be sent. */
  fun submit(cause: Throwable, description: String?, project: Project?): Boolean = try {
    feedbackSender.sendFeedback(cause, description)
    notifySuccess(project)
    true
  } catch (e: Exception) {
    notifyFailure(project, e.message)
    false
  }

  /** Reports each event's error, in the project of [parentComponent]'s context. */
  override fun submit(events: Array<IdeaLoggingEvent>, additionalInfo: String?, parentComponent: Component, consumer: Consumer<SubmittedReportInfo>): Boolean {
    val project = CommonDataKeys.PROJECT.getData(DataManager.getInstance().getDataContext(parentComponent))
    val sent = events.all { submit(it.throwable, additionalInfo, project) }
    consumer.accept(SubmittedReportInfo(if (sent) SubmittedReportInfo.SubmissionStatus.NEW_ISSUE else SubmittedReportInfo.SubmissionStatus.FAILED))
    return true
  }
}

/** Opens connections to the report endpoints. */
interface HttpConnectionFactory {
  /** Posts [body] to [url]; gives the answer's status code. */
  fun post(url: String, body: String): Int
}

/**
 * The proxy-aware connection factory: nothing leaves this machine. A post is kept as a file in the system folder's
 * `crash-reports/` and answered 200.
 */
class ProxyHttpConnectionFactory : HttpConnectionFactory {
  override fun post(url: String, body: String): Int {
    val dir = File(PathManager.getSystemPath(), "crash-reports").apply { mkdirs() }
    File(dir, "report-${System.currentTimeMillis()}-${System.nanoTime() % 1000}.txt").writeText("POST $url\n\n$body")
    return 200
  }
}
