/*
 * Collects inline completion metrics for a single editor; `getInstance` stores one instance in the
 * editor's user data. A response either joins the open aggregate or, when the model, trigger or
 * language differs, logs it and starts a new one. `shownTime` marks that the current response's
 * completion is on screen, so only its first display counts as shown and hiding it has an effect.
 * Hiding a shown completion logs the aggregate, and `log` always resets it to null. Every public
 * method is synchronized on the instance.
 */
package com.android.studio.ml.completion.metrics

import com.android.studio.ml.CompletionEvent
import com.android.studio.ml.CompletionEvent.CompletionAggregateEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.SmlCodeCompletionResponse
import com.android.tools.idea.studiobot.MimeType
import com.intellij.codeInsight.inline.completion.session.InlineCompletionContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.util.Key
import kotlinx.datetime.Instant

/**
 * The completion metrics of one editor. Responses, shown and accepted completions add up in one
 * aggregate per model, trigger and language, logged when a shown completion is hidden.
 */
class SmlInlineCompletionMetricsService private constructor(private val editor: Editor) {
  /**
   * Null until the first response, and again after each `log`.
   */
  private var aggregate: CompletionAggregateEvent? = null
  private var requestStartTime: Instant? = null
  private var shownTime: Instant? = null

  @Synchronized
  fun recordCompletionResponse(
    response: SmlCodeCompletionResponse,
    suggestionIndices: List<Int>,
    modelId: String,
    trigger: CompletionEvent.Trigger,
    mimeType: MimeType,
    requestStartTime: Instant,
  ) {
    // `log()` runs before the assignment, so it reports the old aggregate before the new one
    // replaces it.
    val current = aggregate?.takeIf { it.modelId == modelId && it.trigger == trigger && it.mimeType == mimeType }
                  ?: CompletionAggregateEvent(modelId, trigger, mimeType).also { log(); aggregate = it }
    current.completionResponses++
    current.suggestionsPerResponse.recordValue(suggestionIndices.size.toLong())
    this.requestStartTime = requestStartTime
    // Cleared so that the first display of this response is counted, even if an earlier one was
    // never hidden.
    shownTime = null
  }

  /** The first display of a response's completion counts it as shown, with its latency; switches and changes do not. */
  @Synchronized
  fun recordVariantDisplayed(variantIndex: Int, context: InlineCompletionContext, time: Instant) {
    val current = aggregate ?: return
    // A completion already shown, or one whose text to insert is empty, does not count again.
    if (shownTime != null || context.textToInsert().isEmpty()) return
    shownTime = time
    current.completionsShown++
    requestStartTime?.let { current.latencies.recordValue((time - it).inWholeMilliseconds) }
  }

  /** The inserted range is released once the caret leaves it. */
  @Synchronized
  fun recordCompletionAccepted(time: Instant, insertedRange: RangeMarker) {
    // Counted only when an aggregate is open; the listener is added either way.
    aggregate?.let { it.completionsAccepted++ }
    // The range marker is disposed by the caret listener once the caret leaves the inserted text.
    editor.caretModel.addCaretListener(InlineCompletionCaretListener(insertedRange) { insertedRange.dispose() })
  }

  @Synchronized
  fun recordCompletionHidden(time: Instant, isAccepted: Boolean) {
    // Hiding without a recorded display changes nothing and logs nothing.
    val shown = shownTime ?: return
    // Only rejected completions record how long they stayed on screen.
    if (!isAccepted) aggregate?.notAcceptedShownDurations?.recordValue((time - shown).inWholeMilliseconds)
    shownTime = null
    // The aggregate is logged and reset each time a shown completion is hidden, so the next
    // response starts a new aggregate.
    log()
  }

  private fun log() {
    aggregate?.let { MetricsReporter.getInstance().logCompletionEvent(it) }
    aggregate = null
  }

  companion object {
    private val KEY = Key<SmlInlineCompletionMetricsService>("com.android.studio.ml.completion.metrics.SmlInlineCompletionMetricsService")

    /**
     * Locking on the editor keeps two threads from each creating and storing an instance for it.
     */
    fun getInstance(editor: Editor): SmlInlineCompletionMetricsService = synchronized(editor) {
      editor.getUserData(KEY) ?: SmlInlineCompletionMetricsService(editor).also { editor.putUserData(KEY, it) }
    }
  }
}
