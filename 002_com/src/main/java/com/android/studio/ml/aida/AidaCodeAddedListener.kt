package com.android.studio.ml.aida

import aida.com.google.protobuf.util.Timestamps
import com.android.studio.ml.SmlCodeAddedListenerAdapter
import com.android.studio.ml.SmlCodeReportEvent
import com.google.labs.aida.proto.AIDAClient
import com.google.labs.aida.proto.CodeReportEvent
import com.google.labs.aida.proto.RegisterClientEventRequest
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import java.util.Collections
import java.util.EnumMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlin.time.Duration.Companion.minutes

/** Collects added code metrics and reports them periodically to AIDA. */
@Service
class AidaCodeAddedListener(coroutineScope: CoroutineScope) :
  AidaMetricsListener(), SmlCodeAddedListenerAdapter, Disposable {
  private val clock = Clock.System

  /** Counts of added characters grouped by the source (editor) that triggered the calls. */
  private val addedCharacterCount =
    Collections.synchronizedMap(
      EnumMap<CodeReportEvent.DetailedCodeChanges.Source, Int>(
        CodeReportEvent.DetailedCodeChanges.Source::class.java
      ),
    )

  init {
    // Configure the flow to send metrics every 10 minutes.
    coroutineScope.launch {
      while (true) {
        // Delaying first means the first report comes 10 minutes after construction; the loop ends
        // only when the scope is cancelled.
        delay(10.minutes)
        sendPeriodicMetrics()
      }
    }
  }

  /**
   * Flushes counts from the partial period; nothing is sent if reporting is disabled or the map is
   * empty.
   */
  override fun dispose() {
    // Before disposing the listener, make sure the metrics are sent.
    sendPeriodicMetrics()
  }

  override fun onCodeAdded(event: SmlCodeReportEvent.CodeAdded) {
    // Collect the metrics that will be sent periodically.
    addedCharacterCount.merge(AidaProtoUtils.toAidaSource(event.source), event.addedCharacterCount, Int::plus)
  }

  /**
   * Handles the details of copying collected metrics and sending them to the endpoint.
   */
  private fun sendPeriodicMetrics() {
    // While disabled, onCodeAdded still merges, so counts keep accumulating and are sent in one
    // report at the first enabled tick.
    if (!isEnabled()) {
      return
    }

    // Copy local variables before sending events to server async.
    val addedCharactersInPeriod: Map<CodeReportEvent.DetailedCodeChanges.Source, Int> =
      synchronized(addedCharacterCount) {
        // An empty period sends nothing, and the return leaves both the synchronized block and the
        // method.
        if (addedCharacterCount.isEmpty()) {
          return
        }

        // Copy and clear under the same lock so that no count merged between the two steps is
        // lost; later additions go to the next period.
        EnumMap(addedCharacterCount).also { addedCharacterCount.clear() }
      }

    // Prepare the event.
    // All metrics, proto with all fields set.
    val codeReportEvent = CodeReportEvent.newBuilder()
    // The total is the sum over sources, e.g. 120 from one source plus 30 from another gives 150.
    codeReportEvent.totalCharactersAdded = addedCharactersInPeriod.values.sum()
    codeReportEvent.reportTrigger = CodeReportEvent.ReportTrigger.FIXED_INTERVAL_10M
    addedCharactersInPeriod.forEach { (mapSource, charCount) ->
      codeReportEvent.addDetailedChangesBuilder().apply {
        charactersAdded = charCount
        source = mapSource
      }
    }

    // The event time is the send time, not when the characters were added.
    val instant = clock.now()
    sendRegisterClientEventRequest(instant, codeReportEvent)
  }

  private fun sendRegisterClientEventRequest(eventTime: Instant, codeReportEvent: CodeReportEvent.Builder) {
    val request = RegisterClientEventRequest.newBuilder()
      .setClient(AIDAClient.ANDROID_STUDIO)
      .setEventTime(Timestamps.fromMillis(eventTime.toEpochMilliseconds()))
      .setCodeReportEvent(codeReportEvent)
      .build()
    sendRegisterClientEventRequest(request)
  }

  override fun isEnabled() = isAidaAnalyticsEnabled()

  companion object {
    /** Convenience method for extracting the current instance of this service. */
    fun getInstance(): AidaCodeAddedListener =
      ApplicationManager.getApplication()
        .getService(AidaCodeAddedListener::class.java)
        ?: throw RuntimeException(
          "Cannot find service ${AidaCodeAddedListener::class.java.name} (" +
            "classloader=${AidaCodeAddedListener::class.java.classLoader}, " +
            "client=${ClientId.currentOrNull})"
        )
  }
}
