/*
 * Produces inline code suggestions from the active ML model and can replay a stored remainder of a
 * previously accepted multiline suggestion. A request first gets a start time, then fetches any
 * deferred suggestion from the editor, then passes the exclusion checks in
 * shouldRequestCompletion. After that it is served from the deferred suggestion if that is still
 * valid, and otherwise from the model provider. Each served response goes to the metrics service.
 * When a suggestion is inserted, the insert handler records the acceptance and stores any deferred
 * elements on the editor, with an expiration and cursor offset that the next request must match.
 */
package com.android.studio.ml.completion

import com.android.studio.ml.CompletionEvent
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.SmlCodeCompletionRequest
import com.android.studio.ml.SmlCodeCompletionResponse
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.completion.metrics.SmlInlineCompletionMetricsService
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.mimetype.forPsiElement
import com.intellij.codeInsight.inline.completion.DefaultInlineCompletionInsertHandler
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionInsertEnvironment
import com.intellij.codeInsight.inline.completion.InlineCompletionInsertHandler
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderID
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderPresentation
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestionUpdateManager
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionVariant
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.flow.asFlow
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import javax.swing.JComponent
import javax.swing.JLabel

class SmlInlineCompletionProvider : SmlInlineCompletionProviderBase() {
  /**
   * Supplies the timestamps used to measure requests; injected as a field rather than calling
   * Clock.System inline.
   */
  private val clock = Clock.System

  override val id: InlineCompletionProviderID = SML_INLINE_COMPLETION_PROVIDER_ID

  override val providerPresentation: InlineCompletionProviderPresentation
    get() = SmlInlineCompletionProviderPresentation

  override val insertHandler: InlineCompletionInsertHandler
    get() = SmlInlineCompletionInsertHandler

  override val suggestionUpdateManager: InlineCompletionSuggestionUpdateManager
    get() = SmlInlineCompletionSuggestionUpdateManager

  /**
   * A direct user call, or an editor that already holds a deferred suggestion, skips the delay so
   * the result shows at once. Otherwise the registry value is read as milliseconds, so a value of
   * 250 gives a 250 ms delay.
   */
  override suspend fun getDebounceDelay(request: InlineCompletionRequest): Duration {
    if (request.event is InlineCompletionEvent.DirectCall ||
        DeferredMultilineSuggestion.existsOnEditor(request.editor)) {
      return Duration.ZERO
    }

    return Registry.get("com.android.studio.ml.completion.debounceMs").asInteger().toDuration(DurationUnit.MILLISECONDS)
  }

  override suspend fun getSuggestionDebounced(request: InlineCompletionRequest): InlineCompletionSuggestion? {
    val requestTime = clock.now()

    val debounceDelay = getDebounceDelay(request)
    // This runs after the debounce wait, so subtracting the delay estimates when typing triggered
    // the request. For example, now = 1000 ms and delay = 300 ms give a start of 700 ms, and
    // metrics and expiry checks use that start.
    val requestStartTime = requestTime.minus(debounceDelay)

    // This runs before the eligibility check, so a request that is then declined has still gone
    // through this call.
    val deferredMultilineSuggestion = DeferredMultilineSuggestion.getFromEditorAndClear(request.editor)

    if (!shouldRequestCompletion(request)) {
      return InlineCompletionSuggestion.Empty
    }

    // A usable deferred suggestion wins, and null means falling back to a fresh model request.
    val suggestion = request.createSuggestionFromDeferred(deferredMultilineSuggestion, requestStartTime)
    if (suggestion != null) {
      return suggestion
    }
    return request.createSuggestionFromProvider(requestStartTime)
  }

  suspend fun shouldRequestCompletion(request: InlineCompletionRequest): Boolean {
    // While a focused lookup list is open, inline completion stays off.
    val activeLookup = LookupManager.getActiveLookup(request.editor).takeIf { it?.isFocused == true }
    if (activeLookup != null) {
      return false
    }

    val virtualFile = request.file.virtualFile ?: return false
    // A missing StudioBot service throws instead of returning false, and the message carries the
    // class loader and client id for diagnosis.
    val studioBot = ApplicationManager.getApplication().getService(StudioBot::class.java)
                    ?: throw RuntimeException(
                      "Cannot find service ${StudioBot::class.java.name} (classloader=${StudioBot::class.java.classLoader}, client=${ClientId.currentOrNull})")

    val excludeService = studioBot.aiExcludeService(request.file.project)
    // A PSI file with no backing virtual file has already declined above.
    when (excludeService.getExclusionStatus(virtualFile)) {
      // All three exclusion reasons give the same message, shown through
      // showNoResultForDirectInvocationPopup.
      AiExcludeService.ExclusionStatus.EXCLUDED, AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE, AiExcludeService.ExclusionStatus.EXCLUDED_BY_GITIGNORE -> {
        request.showNoResultForDirectInvocationPopup { SmlBundle.message("sml.completion.directInvocation.fileInAiExclude") }
        return false
      }
      AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS -> {
        request.showNoResultForDirectInvocationPopup { SmlBundle.message("sml.completion.directInvocation.fileNotInProjectOrVcs") }
        return false
      }
      AiExcludeService.ExclusionStatus.INDEXING -> {
        // The file is still being indexed, so no completion is requested.
        return false
      }
      // Only ALLOWED falls through to true, and every other status has returned false above.
      AiExcludeService.ExclusionStatus.ALLOWED -> { /* continue */
      }
    }

    return true
  }

  /**
   * Returns null, meaning "ask the model", when there is no deferred suggestion, it has no
   * elements, the feature flag is off, it has expired, or the cursor has moved.
   */
  private fun InlineCompletionRequest.createSuggestionFromDeferred(
    deferredMultilineSuggestion: DeferredMultilineSuggestion?,
    requestStartTime: Instant
  ): InlineCompletionSuggestion? {
    if (deferredMultilineSuggestion == null || deferredMultilineSuggestion.elements.isEmpty()) {
      return null
    }

    if (!StudioBotFlags.areDeferredMultilineCompletionsEnabled()) {
      Logger.getInstance(SmlInlineCompletionProvider::class.java)
        .warn("There is a deferred suggestion, but deferred suggestions are not enabled.")
      return null
    }

    // Both the expiry and the position must hold. Expiry is judged against the estimated start
    // time, not the current time. The offset must equal the end of the previously inserted range
    // exactly: a stored offset of 120 with the caret at 121 is rejected.
    if (requestStartTime > deferredMultilineSuggestion.suggestionExpiration ||
        startOffset != deferredMultilineSuggestion.cursorOffset) {
      Logger.getInstance(SmlInlineCompletionProvider::class.java)
        .warn("Deferred suggestion is expired.")
      return null
    }

    // Logs the original response again with only the one replayed index, and always uses the
    // AUTOMATIC trigger and the mime type of the original request.
    SmlInlineCompletionMetricsService.getInstance(editor).recordCompletionResponse(
      deferredMultilineSuggestion.originalCompletionResponse,
      listOf(deferredMultilineSuggestion.originalSuggestionIndex),
      ModelProvider.activeModelProvider().id,
      CompletionEvent.Trigger.AUTOMATIC,
      deferredMultilineSuggestion.originalRequestMimeType,
      requestStartTime,
    )

    // A replay always yields exactly one variant, built from the stored elements.
    val variants = listOf(
      InlineCompletionVariant.build(elements = deferredMultilineSuggestion.elements.asFlow())
    )
    return SmlInlineCompletionSuggestion(variants)
  }

  private suspend fun InlineCompletionRequest.createSuggestionFromProvider(
    requestStartTime: Instant
  ): InlineCompletionSuggestion {
    val modelProvider = ModelProvider.activeModelProvider()
    val fileContextEnabled = modelProvider.completionModel.flags().isFileContextEnabled()
    // Only a direct call counts as USER-triggered; typing and other events count as AUTOMATIC.
    val trigger = if (event is InlineCompletionEvent.DirectCall) CompletionEvent.Trigger.USER else CompletionEvent.Trigger.AUTOMATIC
    val completionMetadata = event.extractCodeCompletionMetadata()
    val completionRequest: SmlCodeCompletionRequest? =
      createSmlCompletionRequest(this, fileContextEnabled, trigger, completionMetadata)
    // If no request could be built, the model is never called and the response stays null.
    val completionResponse: SmlCodeCompletionResponse? = completionRequest?.let {
      modelProvider.completionModel.complete(it)
    }

    // A missing request, a missing response or an empty suggestion list all end in the same "no
    // suggestions" message and an empty suggestion.
    if (completionRequest == null || completionResponse == null || completionResponse.suggestions.isEmpty()) {
      showNoResultForDirectInvocationPopup { SmlBundle.message("sml.completion.directInvocation.noSuggestions") }
      return InlineCompletionSuggestion.Empty
    }

    // Each model suggestion becomes one variant. Multiline text may get a special initial variant
    // from the update manager; otherwise it gets a plain variant that streams all its elements.
    val completionVariants = completionResponse.suggestions.map { completionSuggestion ->
      val elements = completionSuggestion.completion.toInlineCompletionElements(completionRequest, file)

      val initialVariant = SmlInlineCompletionSuggestionUpdateManager.buildInitialVariantForMultiline(
        file.project, elements
      ) ?: InlineCompletionVariant.build(elements = elements.asFlow())

      // Attaches the response and index to the variant data, because the insert handler later
      // reads a response and index back through getSmlCodeCompletionResponse and
      // getOriginalSuggestionIndex to build a deferred suggestion.
      initialVariant.data.setSmlCodeCompletionResponse(completionResponse)
      initialVariant.data.setOriginalSuggestionIndex(completionSuggestion.index)
      initialVariant
    }
    // Unlike the replay path, every suggestion index of the response is recorded here.
    val completionSuggestionIndices = completionResponse.suggestions.map { it.index }
    SmlInlineCompletionMetricsService.getInstance(editor).recordCompletionResponse(
      completionResponse,
      completionSuggestionIndices,
      modelProvider.id,
      trigger,
      completionRequest.mimeType,
      requestStartTime,
    )
    return SmlInlineCompletionSuggestion(completionVariants)
  }

  /**
   * Returns false when the event yields no request or the file has no known mime type, or when
   * completion is disabled for that mime type in the project.
   */
  override fun isEnabled(event: InlineCompletionEvent): Boolean {
    val request = event.toRequest() ?: return false
    val mimeType = MimeType.forPsiElement(request.file) ?: return false
    // If we don't support the mimetype, we should disable the SML completion provider.
    if (!mimeType.isCompletionEnabled(request.file.project)) {
      return false
    }
    val service = SmlInlineCompletionEventListenerService.getInstance()
    // Called on every successful check, so ensureRegistered is relied on to handle an editor it
    // has already seen.
    service.ensureRegistered(request.editor)
    return true
  }

  object SmlInlineCompletionProviderPresentation : InlineCompletionProviderPresentation {
    override fun getTooltip(project: Project?): JComponent {
      // The tooltip is an empty label.
      return JLabel()
    }
  }

  object SmlInlineCompletionInsertHandler : DefaultInlineCompletionInsertHandler() {
    private val clock = Clock.System
    /**
     * The default insertion runs first, and the acceptance timestamp is taken after it.
     */
    override fun afterInsertion(environment: InlineCompletionInsertEnvironment, elements: List<InlineCompletionElement>) {
      super.afterInsertion(environment, elements)
      val insertResponseTime = clock.now()
      // A range marker follows the inserted text through later edits, which lets metrics track the
      // accepted code after the document changes.
      val rangeMarker = environment.editor.document.createRangeMarker(environment.insertedRange)
      SmlInlineCompletionMetricsService.getInstance(environment.editor).recordCompletionAccepted(insertResponseTime, rangeMarker)
      // Stored after the metrics call; the expiry counts from the same insertion time.
      environment.storeDeferredSuggestion(insertResponseTime)
    }

    /**
     * If any needed piece is missing (deferred elements, response, index or mime type), nothing is
     * stored and the next request goes to the model.
     */
    private fun InlineCompletionInsertEnvironment.storeDeferredSuggestion(insertResponseTime: Instant) {
      val elements = getDeferredElements() ?: return
      val completionResponse = getSmlCodeCompletionResponse() ?: return
      val suggestionIndex = getOriginalSuggestionIndex() ?: return
      val mimeType = MimeType.forPsiElement(file) ?: return

      val expiration = insertResponseTime.plus(DEFERRED_SUGGESTION_EXPIRATION)
      // The cursor offset is the end of the inserted range, which is the offset that
      // createSuggestionFromDeferred later compares against the request's start offset.
      val deferredMultilineSuggestion = DeferredMultilineSuggestion(elements, insertedRange.endOffset, expiration, mimeType, completionResponse, suggestionIndex)
      deferredMultilineSuggestion.storeOnEditor(editor)
    }
  }

  /** Suggested text with the response and the request it came from. */
  class SmlInlineCompletionElement(
    override val text: String,
    val completionResponse: SmlCodeCompletionResponse,
    val suggestionIndex: Int,
    val requestStartTime: Instant,
    val modelId: String,
    val trigger: CompletionEvent.Trigger,
    val language: CompletionLanguage,
  ) : InlineCompletionElement

  /**
   * Wraps a ready list of variants and returns that same list on every call.
   */
  private class SmlInlineCompletionSuggestion(private val variants: List<InlineCompletionVariant>) : InlineCompletionSuggestion {
    override suspend fun getVariants(): List<InlineCompletionVariant> {
      return variants
    }
  }
}
