package com.android.studio.ml

import com.android.tools.idea.studiobot.MimeType
import aida.io.grpc.Status
import org.HdrHistogram.Recorder

/** Events of code completion. */
sealed class CompletionEvent {
  /** Whether a completion was asked for by the user or offered while typing. */
  enum class Trigger { AUTOMATIC, USER }

  /**
   * Counts of the completions of one model, trigger and language: responses, shown and accepted
   * completions, and the spreads of the latencies and of the shown time of those not accepted (in
   * ms), and of the suggestions per response.
   */
  class CompletionAggregateEvent(val modelId: String, val trigger: Trigger, val mimeType: MimeType) : CompletionEvent() {
    var completionResponses = 0
    var completionsShown = 0
    var completionsAccepted = 0
    var completionResponsesWithAllCitations = 0
    var completionResponsesWithSomeCitations = 0
    var completionResponsesWithNoCitations = 0
    val latencies = Recorder(3)
    val notAcceptedShownDurations = Recorder(3)
    val suggestionsPerResponse = Recorder(3)
  }

  /** A completion request to model [modelId] failed; [status] is the server's answer, if one came. */
  data class CompletionRequestError(val modelId: String, val status: Status?) : CompletionEvent()
}
