/*
 * Turns the plug-in's own metric events into usage-statistics AndroidStudioEvent builders and
 * passes them to UsageTracker.log. Each event type has a toProto converter that fills its Sml* or
 * other proto message. A small wrapper helper for each event family then puts that message in a
 * fresh AndroidStudioEvent builder and sets the matching EventKind. Separate functions translate
 * local enums into proto enums. languageToFileType maps a MimeType to an EditorFileType and, for
 * unknown types, retries with the normalized mime type. ClearcutMetricsReporter picks the
 * converter by the event's runtime subtype and logs the result.
 */
package com.android.studio.ml

import com.android.studio.ml.ChatBotEvent.ActionInvoked
import com.android.studio.ml.ChatBotEvent.ActionResult
import com.android.studio.ml.ChatBotEvent.BotInvoked
import com.android.studio.ml.ChatBotEvent.BotResponse
import com.android.studio.ml.ChatBotEvent.CodeDomain
import com.android.studio.ml.ChatBotEvent.ContextDrawerEvent
import com.android.studio.ml.ChatBotEvent.ContextDrawerEventType
import com.android.studio.ml.ChatBotEvent.DependencySuggestion
import com.android.studio.ml.ChatBotEvent.EntryPoint
import com.android.studio.ml.ChatBotEvent.FollowUpAction
import com.android.studio.ml.ChatBotEvent.HallucinationDetectorResult
import com.android.studio.ml.ChatBotEvent.HallucinationType
import com.android.studio.ml.ChatBotEvent.ParseResult
import com.android.studio.ml.ChatBotEvent.QueryBoxEvent
import com.android.studio.ml.ChatBotEvent.QueryBoxEventType
import com.android.studio.ml.ChatBotEvent.SlashAction
import com.android.studio.ml.ChatBotEvent.UserFeedback
import com.android.studio.ml.CompletionEvent.CompletionAggregateEvent
import com.android.studio.ml.CompletionEvent.CompletionRequestError
import com.android.studio.ml.GeolocationEvent.Failed
import com.android.studio.ml.PromptLibraryEvent.PromptLibraryInvoke
import com.android.studio.ml.PromptLibraryEvent.PromptLibraryUpdate
import com.android.studio.ml.TransformEvent.CitationInfo
import com.android.studio.ml.TransformEvent.ErrorCause
import com.android.studio.ml.TransformEvent.ErrorResponse
import com.android.studio.ml.TransformEvent.Kind as TransformKind
import com.android.studio.ml.TransformEvent.Phase as TransformPhase
import com.android.studio.ml.TransformEvent.Request
import com.android.studio.ml.TransformEvent.SuccessResponse
import com.android.studio.ml.TransformEvent.TransformAccepted
import com.android.studio.ml.TransformEvent.TransformRejected
import com.android.studio.ml.TransformEvent.TransformShown
import com.android.studio.ml.bot.MessageFeedbackModel.Rating
import com.android.studio.ml.bot.commands.Command
import com.android.tools.analytics.UsageTracker
import com.android.tools.analytics.toProto
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.normalize
import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import com.google.wireless.android.sdk.stats.AndroidStudioEvent.EventKind
import com.google.wireless.android.sdk.stats.AndroidStudioEvent.EventKind.TEST_SCENARIO_EVENT
import com.google.wireless.android.sdk.stats.EditorFileType
import com.google.wireless.android.sdk.stats.PromptLibraryEvent
import com.google.wireless.android.sdk.stats.SmlAiExcludeEvent
import com.google.wireless.android.sdk.stats.SmlChatBotEvent
import com.google.wireless.android.sdk.stats.SmlCitationInfo
import com.google.wireless.android.sdk.stats.SmlCompletionEvent
import com.google.wireless.android.sdk.stats.SmlConfigurationEvent
import com.google.wireless.android.sdk.stats.SmlResponseMetadata
import com.google.wireless.android.sdk.stats.SmlTransformEvent
import com.google.wireless.android.sdk.stats.SmlTransformEvent.TransformError
import com.google.wireless.android.sdk.stats.SmlTransformEvent.TransformResponse
import com.google.wireless.android.sdk.stats.SmlTransformEvent.TransformResult
import com.google.wireless.android.sdk.stats.TestScenarioEvent

import org.jetbrains.annotations.VisibleForTesting

/**
 * Converts a [CompletionAggregateEvent] into a [AndroidStudioEvent].
 */
@VisibleForTesting
fun CompletionAggregateEvent.toProto(): AndroidStudioEvent.Builder =
  SmlCompletionEvent.CompletionAggregateEvent.newBuilder()
    .setModelId(modelId)
    .setTrigger(trigger.toProto())
    .setFileType(languageToFileType(mimeType))
    .setCompletionsShown(completionsShown)
    .setCompletionsAccepted(completionsAccepted)
    .setCompletionResponses(completionResponses)
    .setLatenciesMs(latencies.intervalHistogram.toProto())
    .setNotAcceptedShownDurationsMs(notAcceptedShownDurations.intervalHistogram.toProto())
    .setCompletionResponsesWithAllCitations(completionResponsesWithAllCitations)
    .setCompletionResponsesWithSomeCitations(completionResponsesWithSomeCitations)
    .setCompletionResponsesWithNoCitations(completionResponsesWithNoCitations)
    .setSuggestionsPerResponse(suggestionsPerResponse.intervalHistogram.toProto())
    .let { SmlCompletionEvent.newBuilder().setAggregate(it) }
    .completionEventBuilder()

/**
 * Converts a [CompletionRequestError] into a [AndroidStudioEvent].
 */
@VisibleForTesting
fun CompletionRequestError.toProto(): AndroidStudioEvent.Builder = AndroidStudioEvent.newBuilder().apply {
  // The kind is what tells readers which sub-message this event carries, so it must agree with the
  // smlCompletionRequestError field filled below.
  kind = EventKind.SML_COMPLETION_REQUEST_ERROR

  // In generated protobuf Java, the nested-builder getter marks the field as set in the outer
  // builder, so editing it in place fills the outer event with no separate setter call.
  smlCompletionRequestErrorBuilder.apply {
    modelId = this@toProto.modelId
    // The error code is written only when status, its code and the value are all non-null.
    // Otherwise the field stays unset rather than being written as zero.
    this@toProto.status?.code?.value()?.let(this::setGrpcErrorResponseCode)
  }
}

/**
 * This when has no else branch, so adding a Trigger value will not compile until it is mapped
 * here.
 */
private fun CompletionEvent.Trigger.toProto() = when (this) {
  CompletionEvent.Trigger.AUTOMATIC -> SmlCompletionEvent.CompletionAggregateEvent.Trigger.AUTOMATIC
  CompletionEvent.Trigger.USER -> SmlCompletionEvent.CompletionAggregateEvent.Trigger.USER
}

/**
 * Shared by the aggregate converter: it wraps the SmlCompletionEvent under the
 * SML_COMPLETION_EVENT kind.
 */
private fun SmlCompletionEvent.Builder.completionEventBuilder() =
  AndroidStudioEvent.newBuilder()
    .setKind(AndroidStudioEvent.EventKind.SML_COMPLETION_EVENT)
    .setSmlCompletionEvent(this)

/**
 * A request records only the context and selection lengths, plus the session id, kind and phase
 * that every transform message below also carries. Events from one session therefore share those
 * three values.
 */
private fun Request.toProto(): AndroidStudioEvent.Builder {
  // The inner TransformRequest is built right away, while the outer SmlTransformEvent stays a
  // builder for transformEventBuilder to wrap.
  val req = SmlTransformEvent.TransformRequest.newBuilder().setContextLength(contextLength).setSelectionLength(selectedLength).build()
  val requestEvent = SmlTransformEvent
    .newBuilder()
    .setRequest(req)
    .setSessionId(sessionId)
    .setTransformKind(kind.toProto())
    .setTransformPhase(phase.toProto())
  // Every transform converter ends by wrapping its message under SML_CODE_TRANSFORMATION_EVENT.
  return requestEvent.transformEventBuilder()
}

/**
 * Exhaustive mapping with no else branch. INTEGRATE_CODE_BLOCK has no proto value of its own and
 * is reported as UNKNOWN_TRANSFORM_KIND.
 */
private fun TransformKind.toProto() = when (this) {
  TransformKind.CUSTOM -> SmlTransformEvent.TransformKind.CUSTOM
  TransformKind.DOCUMENT -> SmlTransformEvent.TransformKind.DOCUMENT
  TransformKind.INTEGRATE_CODE_BLOCK -> SmlTransformEvent.TransformKind.UNKNOWN_TRANSFORM_KIND
  TransformKind.MULTIMODAL_COMPOSE_PREVIEW -> SmlTransformEvent.TransformKind.MULTIMODAL_COMPOSE_PREVIEW
  TransformKind.GENERATE_COMPOSE_PREVIEW -> SmlTransformEvent.TransformKind.GENERATE_COMPOSE_PREVIEW
}

/**
 * Exhaustive mapping from phase to proto phase, one to one across all three values.
 */
private fun TransformPhase.toProto() = when (this) {
  TransformPhase.REFINE -> SmlTransformEvent.TransformPhase.REFINE
  TransformPhase.REGENERATE -> SmlTransformEvent.TransformPhase.REGENERATE
  TransformPhase.INITIAL_TRANSFORM -> SmlTransformEvent.TransformPhase.INITIAL_TRANSFORM
}

/**
 * Four causes map by name. The else branch sends every other ErrorCause value to
 * RUNTIME_EXCEPTION, so a new cause still converts but is not told apart.
 */
private fun ErrorCause.toProto(): TransformError.FailureCause {
  return when (this) {
    ErrorCause.EMPTY_RESPONSE -> TransformError.FailureCause.EMPTY_RESPONSE
    ErrorCause.INVALID_FORMAT -> TransformError.FailureCause.INVALID_FORMAT
    ErrorCause.BACKEND_ERROR -> TransformError.FailureCause.BACKEND_ERROR
    ErrorCause.CITATIONS_BLOCKED -> TransformError.FailureCause.CITATIONS_BLOCKED
    else -> TransformError.FailureCause.RUNTIME_EXCEPTION
  }
}

/**
 * A failure records the mapped cause and the simple class name of the exception. It is wrapped in
 * a TransformResponse whose failure branch is set, in contrast to the result branch used by
 * SuccessResponse.
 */
private fun ErrorResponse.toProto(): AndroidStudioEvent.Builder {
  val error = TransformError
    .newBuilder()
    .setCause(cause.toProto())
    .setExceptionClassName(exceptionClass.name)
  // The status code is optional: it is set only when non-null, and otherwise left unset.
  statusCode?.let(error::setStatusCode)

  val errorResponse = TransformResponse
    .newBuilder()
    .setFailure(error)

  val responseEvent = SmlTransformEvent
    .newBuilder()
    .setResponse(errorResponse)
    .setSessionId(sessionId)
    .setTransformKind(kind.toProto())
    .setTransformPhase(phase.toProto())
  return responseEvent.transformEventBuilder()
}

/**
 * Both the action and type mappings are exhaustive, so a new Action or Type value breaks
 * compilation until it is added here.
 */
private fun CitationInfo.toProto(): SmlCitationInfo.Builder {
  val protoAction = when (action) {
    CitationInfo.Action.CITE_INDIRECT -> SmlCitationInfo.CitationAction.CITE_INDIRECT
    CitationInfo.Action.CITE_DIRECT -> SmlCitationInfo.CitationAction.CITE_DIRECT
    CitationInfo.Action.BLOCK -> SmlCitationInfo.CitationAction.BLOCK
  }

  val protoType = when (type) {
    CitationInfo.Type.WEB -> SmlCitationInfo.CitationType.WEB
    CitationInfo.Type.REMOTE_REPOSITORY -> SmlCitationInfo.CitationType.REMOTE_REPOSITORY
    CitationInfo.Type.LOCAL_FILE -> SmlCitationInfo.CitationType.LOCAL_FILE
  }

  return SmlCitationInfo.newBuilder()
    .setAction(protoAction)
    .setType(protoType)
}
/**
 * Latency goes through Duration.toMillis, which drops any fraction of a millisecond; a latency of
 * 1.9995 seconds is recorded as 1999.
 */
private fun SuccessResponse.toProto(): AndroidStudioEvent.Builder {
  val result = TransformResult
    .newBuilder()
    .setMetadata(metadata.toProto())
    .setLatencyMs(latency.toMillis())

  // One citation entry is appended for each CitationInfo, in list order. An empty list leaves the
  // repeated field empty.
  citations.forEach { citationInfo: CitationInfo -> result.addCitations(citationInfo.toProto()) }

  val response = TransformResponse
    .newBuilder()
    .setResult(result)

  val responseEvent = SmlTransformEvent
    .newBuilder()
    .setResponse(response)
    .setSessionId(sessionId)
    .setTransformKind(kind.toProto())
    .setTransformPhase(phase.toProto())
  return responseEvent.transformEventBuilder()
}

/**
 * The shown, accepted and rejected converters share one shape. Each has its own sub-message
 * holding only the response metadata, and an outer event with session id, kind and phase.
 */
private fun TransformShown.toProto(): AndroidStudioEvent.Builder {
  val shown = SmlTransformEvent
    .TransformShown
    .newBuilder()
    .setMetadata(metadata.toProto())

  val shownEvent = SmlTransformEvent
    .newBuilder()
    .setSessionId(sessionId)
    .setShown(shown)
    .setTransformKind(kind.toProto())
    .setTransformPhase(phase.toProto())
  return shownEvent.transformEventBuilder()
}
/**
 * The user-accepted outcome, recorded in the accepted field of SmlTransformEvent.
 */
private fun TransformAccepted.toProto(): AndroidStudioEvent.Builder {
  val accepted = SmlTransformEvent
    .TransformAccepted
    .newBuilder()
    .setMetadata(metadata.toProto())
  val acceptEvent = SmlTransformEvent
    .newBuilder()
    .setAccepted(accepted)
    .setSessionId(sessionId)
    .setTransformKind(kind.toProto())
    .setTransformPhase(phase.toProto())
  return acceptEvent.transformEventBuilder()
}

/**
 * The user-rejected outcome, recorded in the rejected field of SmlTransformEvent.
 */
private fun TransformRejected.toProto(): AndroidStudioEvent.Builder {
  val rejected = SmlTransformEvent
    .TransformRejected
    .newBuilder()
    .setMetadata(metadata.toProto())
  val rejectEvent = SmlTransformEvent
    .newBuilder()
    .setRejected(rejected)
    .setSessionId(sessionId)
    .setTransformKind(kind.toProto())
    .setTransformPhase(phase.toProto())
  return rejectEvent.transformEventBuilder()
}

/**
 * The common wrapper for all six transform converters, so the event kind is chosen in one place.
 */
private fun SmlTransformEvent.Builder.transformEventBuilder() =
  AndroidStudioEvent.newBuilder()
    .setKind(AndroidStudioEvent.EventKind.SML_CODE_TRANSFORMATION_EVENT)
    .setSmlTransformEvent(this)

/**
 * Every configuration field is nullable, and only non-null values are copied. A flag left null is
 * therefore absent from the message, not written as false.
 */
private fun ConfigurationEvent.toProto(): AndroidStudioEvent.Builder =
  SmlConfigurationEvent.newBuilder().apply {
    this@toProto.smlAvailable?.let(this::setSmlAvailable)
    this@toProto.onboardingStarted?.let(this::setBotOnboardingStarted)
    this@toProto.onboardingCompleted?.let(this::setBotOnboardingCompleted)
    this@toProto.transformEnabled?.let(this::setTransformEnabled)
    this@toProto.completionEnabled?.let(this::setCompletionEnabled)
    // The local field contextSharingEnabled goes into the proto field projectContextEnabled.
    this@toProto.contextSharingEnabled?.let(this::setProjectContextEnabled)
    // The variant is converted only when present, through the exhaustive ProductVariant mapping
    // below.
    this@toProto.productVariant?.let { this.productVariant = it.toProto() }
  }.configurationEventBuilder()

/**
 * GeminiForBusinesses maps to PRODUCT_VARIANT_BUSINESS. The other three map by matching names.
 */
private fun ProductVariant.toProto() = when (this) {
  ProductVariant.Unknown -> SmlConfigurationEvent.SmlProductVariant.PRODUCT_VARIANT_UNKNOWN
  ProductVariant.Free -> SmlConfigurationEvent.SmlProductVariant.PRODUCT_VARIANT_FREE
  ProductVariant.GeminiForBusinesses -> SmlConfigurationEvent.SmlProductVariant.PRODUCT_VARIANT_BUSINESS
  ProductVariant.DasherUserChoice -> SmlConfigurationEvent.SmlProductVariant.PRODUCT_VARIANT_DASHER_USER_CHOICE
}

/**
 * Same null-skipping pattern as the configuration event: only the blocking flags that are non-null
 * are set.
 */
private fun AiExcludeEvent.toProto(): AndroidStudioEvent.Builder =
  SmlAiExcludeEvent.newBuilder().apply {
    this@toProto.pasteBlocked?.let(this::setPasteBlocked)
    this@toProto.intentionActionBlocked?.let(this::setIntentionActionBlocked)
    this@toProto.passiveActionBlocked?.let(this::setPassiveActionBlocked)
    this@toProto.contextBlocked?.let(this::setContextBlocked)
  }.aiExcludeEventBuilder()

/**
 * Converts a [GeolocationEvent] into a [AndroidStudioEvent].
 */
@VisibleForTesting
fun GeolocationEvent.toProto(): AndroidStudioEvent.Builder {
  // The kind is set before the nested geolocation builder is filled, so that it agrees with the
  // sub-message.
  val builder = AndroidStudioEvent.newBuilder()
  builder.kind = EventKind.SML_GEOLOCATION_EVENT
  // The let block fills the nested builder in place but returns the outer builder, so callers get
  // an AndroidStudioEvent.Builder and not the geolocation one.
  return builder.smlGeolocationEventBuilder.let { geolocation ->
    geolocation.modelId = modelId
    geolocation.checkSuccessful = isSuccessful

    // Only the Failed subtype carries a status. A successful check records just the model id and
    // checkSuccessful, with no error code.
    if (this is Failed) {
      status?.code?.value()?.let { geolocation.grpcErrorResponseCode = it }
    }
    builder
  }
}

/**
 * Wraps configuration messages under SML_CONFIGURATION_EVENT.
 */
private fun SmlConfigurationEvent.Builder.configurationEventBuilder() =
  AndroidStudioEvent.newBuilder()
    .setKind(AndroidStudioEvent.EventKind.SML_CONFIGURATION_EVENT)
    .setSmlConfigurationEvent(this)

/**
 * Wraps AI-exclude messages under SML_AI_EXCLUDE_EVENT.
 */
private fun SmlAiExcludeEvent.Builder.aiExcludeEventBuilder() =
  AndroidStudioEvent.newBuilder()
    .setKind(AndroidStudioEvent.EventKind.SML_AI_EXCLUDE_EVENT)
    .setSmlAiExcludeEvent(this)

/**
 * Several mime types share one file type: MANIFEST maps to XML, GRADLE to GROOVY, GRADLE_KTS to
 * KOTLIN_SCRIPT, and both C and CPP to NATIVE. A null language falls through to the else branch.
 */
private fun languageToFileType(language: MimeType?): EditorFileType {
  return when {
    language == MimeType.JAVA -> EditorFileType.JAVA
    language == MimeType.KOTLIN -> EditorFileType.KOTLIN
    language == MimeType.XML -> EditorFileType.XML
    language == MimeType.JSON -> EditorFileType.JSON
    language == MimeType.GRADLE_KTS -> EditorFileType.KOTLIN_SCRIPT
    language == MimeType.TOML -> EditorFileType.TOML
    language == MimeType.MANIFEST -> EditorFileType.XML
    language == MimeType.GROOVY -> EditorFileType.GROOVY
    language == MimeType.GRADLE -> EditorFileType.GROOVY
    language == MimeType.C -> EditorFileType.NATIVE
    language == MimeType.CPP -> EditorFileType.NATIVE
    language == MimeType.DART -> EditorFileType.DART
    language == MimeType.PROTO -> EditorFileType.PROTO
    else -> {
      // Retry with the normalized type when normalizing changed it
      val normalized = language?.let { normalize(language) }
      // For a null language, normalized is null and normalizedChanged is false, which gives
      // UNKNOWN. For a non-null language whose normalized form equals itself, the result is also
      // UNKNOWN. If normalize returns a different type, the lookup runs again with that type. If
      // normalize returns null for a non-null language, the flag is true, and the retry with null
      // yields UNKNOWN.
      val normalizedChanged =
        if (normalized == null) language != null
        else !(language?.let { it == normalized } ?: false)

      if (normalizedChanged) languageToFileType(normalized)
      else EditorFileType.UNKNOWN
    }
  }
}

/**
 * Eleven actions map by name. The else branch reports any other FollowUpAction as INVALID instead
 * of failing to compile.
 */
private fun convertAction(action: FollowUpAction) =
  when (action) {
    FollowUpAction.ADD_DEPENDENCY -> SmlChatBotEvent.Action.ADD_DEPENDENCY
    FollowUpAction.BROWSE_TOPIC -> SmlChatBotEvent.Action.BROWSE_TOPIC
    FollowUpAction.MOVE_TO_CARET -> SmlChatBotEvent.Action.MOVE_TO_CARET
    FollowUpAction.MOVE_TO_NEW_FILE -> SmlChatBotEvent.Action.MOVE_TO_NEW_FILE
    FollowUpAction.MERGE_MANIFEST -> SmlChatBotEvent.Action.MERGE_MANIFEST
    FollowUpAction.EXPLORE_IN_PLAYGROUND -> SmlChatBotEvent.Action.EXPLORE_IN_PLAYGROUND
    FollowUpAction.MERGE_SUGGESTION -> SmlChatBotEvent.Action.MERGE_SUGGESTION
    FollowUpAction.INSERT_RESOURCES -> SmlChatBotEvent.Action.INSERT_RESOURCES
    FollowUpAction.INSERT_NAME_SUGGESTIONS -> SmlChatBotEvent.Action.INSERT_NAME_SUGGESTIONS
    FollowUpAction.COPY_BUTTON -> SmlChatBotEvent.Action.COPY_BUTTON
    FollowUpAction.COPY_MANUAL -> SmlChatBotEvent.Action.COPY_MANUAL
    else -> SmlChatBotEvent.Action.INVALID
  }

/**
 * Exhaustive mapping. Only OTHER changes name, becoming the proto UNKNOWN entry point.
 */
private fun convertEntryPoint(entryPoint: EntryPoint) =
  when (entryPoint) {
    EntryPoint.DOCUMENT -> SmlChatBotEvent.EntryPoint.DOCUMENT
    EntryPoint.COMMENT -> SmlChatBotEvent.EntryPoint.COMMENT
    EntryPoint.SIMPLIFY -> SmlChatBotEvent.EntryPoint.SIMPLIFY
    EntryPoint.EXPLAIN -> SmlChatBotEvent.EntryPoint.EXPLAIN
    EntryPoint.IDE_ERROR -> SmlChatBotEvent.EntryPoint.IDE_ERROR
    EntryPoint.SYNC -> SmlChatBotEvent.EntryPoint.SYNC
    EntryPoint.BUILD -> SmlChatBotEvent.EntryPoint.BUILD
    EntryPoint.CRASHLYTICS -> SmlChatBotEvent.EntryPoint.CRASHLYTICS
    EntryPoint.PLAY_VITALS -> SmlChatBotEvent.EntryPoint.PLAY_VITALS
    EntryPoint.OTHER_EDITOR -> SmlChatBotEvent.EntryPoint.OTHER_EDITOR
    EntryPoint.LOGCAT -> SmlChatBotEvent.EntryPoint.LOGCAT
    EntryPoint.OTHER -> SmlChatBotEvent.EntryPoint.UNKNOWN
  }

/**
 * Matching uses the exact command name string and is case-sensitive: "Help" would not match
 * "help". Any name not listed, including an empty one, becomes CMD_OTHER.
 */
private fun convertCommand(command: Command) =
  when (command.name) {
    "gototest" -> SmlChatBotEvent.Command.CMD_GOTOTEST
    "format" -> SmlChatBotEvent.Command.CMD_FORMAT
    "terminal" -> SmlChatBotEvent.Command.CMD_TERMINAL
    "rename" -> SmlChatBotEvent.Command.CMD_RENAME
    "screenshot" -> SmlChatBotEvent.Command.CMD_SCREENSHOT
    "profile" -> SmlChatBotEvent.Command.CMD_PROFILE
    "unsplit" -> SmlChatBotEvent.Command.CMD_UNSPLIT
    "me" -> SmlChatBotEvent.Command.CMD_ME
    "run" -> SmlChatBotEvent.Command.CMD_RUN
    "edit" -> SmlChatBotEvent.Command.CMD_EDIT
    "help" -> SmlChatBotEvent.Command.CMD_HELP
    "open" -> SmlChatBotEvent.Command.CMD_OPEN
    "redo" -> SmlChatBotEvent.Command.CMD_REDO
    "save" -> SmlChatBotEvent.Command.CMD_SAVE
    "stop" -> SmlChatBotEvent.Command.CMD_STOP
    "sync" -> SmlChatBotEvent.Command.CMD_SYNC
    "test" -> SmlChatBotEvent.Command.CMD_TEST
    "undo" -> SmlChatBotEvent.Command.CMD_UNDO
    "about" -> SmlChatBotEvent.Command.CMD_ABOUT
    "build" -> SmlChatBotEvent.Command.CMD_BUILD
    "clear" -> SmlChatBotEvent.Command.CMD_CLEAR
    "close" -> SmlChatBotEvent.Command.CMD_CLOSE
    "debug" -> SmlChatBotEvent.Command.CMD_DEBUG
    "split" -> SmlChatBotEvent.Command.CMD_SPLIT
    "history" -> SmlChatBotEvent.Command.CMD_HISTORY
    else -> SmlChatBotEvent.Command.CMD_OTHER
  }

/**
 * Records the response metadata and the rating turned into a sentiment, then wraps it as a chat
 * event.
 */
private fun UserFeedback.toProto(): AndroidStudioEvent.Builder =
  SmlChatBotEvent.UserFeedback.newBuilder()
    .setMetadata(metadata.toProto())
    .setSentiment(feedbackState.asSentiment())
    .let { SmlChatBotEvent.newBuilder().setUserFeedback(it) }
    .let(::chatBotEventBuilder)

/**
 * An unset rating is sent as UNKNOWN, not left out.
 */
private fun Rating.asSentiment(): SmlChatBotEvent.UserFeedback.Sentiment = when (this) {
  Rating.Upvoted -> SmlChatBotEvent.UserFeedback.Sentiment.POSITIVE
  Rating.Downvoted -> SmlChatBotEvent.UserFeedback.Sentiment.NEGATIVE
  Rating.NotSet -> SmlChatBotEvent.UserFeedback.Sentiment.UNKNOWN
}

/**
 * Latency here is a Kotlin Duration, and inWholeMilliseconds keeps only whole milliseconds, so 2.7
 * ms is recorded as 2.
 */
private fun BotResponse.toProto(): AndroidStudioEvent.Builder =
  SmlChatBotEvent.BotResponse.newBuilder()
    .setMetadata(metadata.toProto())
    .setLatencyMs(latency.inWholeMilliseconds)
    .let { SmlChatBotEvent.newBuilder().setResponse(it) }
    .let(::chatBotEventBuilder)

/**
 * The action is converted by convertAction, so unlisted actions show up as INVALID. The language
 * is converted by languageToFileType, so a null language shows up as UNKNOWN.
 */
private fun ActionInvoked.toProto(): AndroidStudioEvent.Builder =
  SmlChatBotEvent.ActionInvoked.newBuilder()
    .setMetadata(metadata.toProto())
    .setAction(convertAction(action))
    .setFileType(languageToFileType(language))
    .let { SmlChatBotEvent.newBuilder().setActionInvoked(it) }
    .let(::chatBotEventBuilder)

/**
 * Same fields as ActionInvoked plus the success flag, filled in the actionResult field.
 */
private fun ActionResult.toProto(): AndroidStudioEvent.Builder =
  SmlChatBotEvent.ActionResult.newBuilder()
    .setMetadata(metadata.toProto())
    .setAction(convertAction(action))
    .setFileType(languageToFileType(language))
    .setSuccess(success)
    .let { SmlChatBotEvent.newBuilder().setActionResult(it) }
    .let(::chatBotEventBuilder)

/**
 * The local hasErrors flag goes into the proto field hasError.
 */
private fun ParseResult.toProto(): AndroidStudioEvent.Builder =
  SmlChatBotEvent.ParseResult.newBuilder()
    .setMetadata(metadata.toProto())
    .setFileType(languageToFileType(language))
    .setSuccess(success)
    .setHasError(hasErrors)
    .setDidTimeout(didTimeout)
    .let { SmlChatBotEvent.newBuilder().setParseResult(it) }
    .let(::chatBotEventBuilder)

/**
 * Unlike most chat events, an invocation carries no response metadata, only the entry point.
 */
private fun BotInvoked.toProto(): AndroidStudioEvent.Builder =
  SmlChatBotEvent.BotInvoked.newBuilder()
    .setEntryPoint(convertEntryPoint(entryPoint))
    .let { SmlChatBotEvent.newBuilder().setBotInvoked(it) }
    .let(::chatBotEventBuilder)

/**
 * Records whether the suggested dependency was accepted, together with the response metadata.
 */
private fun DependencySuggestion.toProto(): AndroidStudioEvent.Builder =
  SmlChatBotEvent.DependencySuggestion.newBuilder()
    .setMetadata(metadata.toProto())
    .setAccepted(accepted)
    .let { SmlChatBotEvent.newBuilder().setDependencySuggestion(it) }
    .let(::chatBotEventBuilder)

/**
 * Carries only the command mapped from its name, with no metadata.
 */
private fun SlashAction.toProto(): AndroidStudioEvent.Builder =
  SmlChatBotEvent.SlashAction.newBuilder()
    .setCommand(convertCommand(command))
    .let { SmlChatBotEvent.newBuilder().setSlashAction(it) }
    .let(::chatBotEventBuilder)

/**
 * Code domains and hallucination types are each mapped and appended in list order. Empty lists
 * leave those repeated fields empty.
 */
private fun HallucinationDetectorResult.toProto(): AndroidStudioEvent.Builder {
  val builder = SmlChatBotEvent.HallucinationDetectorResult.newBuilder()
    .setMetadata(metadata.toProto())
    .setHasHallucination(hasHallucination)
    .setFileType(languageToFileType(language))
    .addAllCodeDomains(codeDomains.map { it.toProto() })
    .addAllHallucinationTypes(hallucinationTypes.map { it.toProto() })
    .setDidTimeout(didTimeout)

  // Wrapped like every chat message: set into SmlChatBotEvent, then given the SML_CHATBOT_EVENT
  // kind.
  return builder.let { SmlChatBotEvent.newBuilder().setHallucinationDetectorResult(it) }
    .let(::chatBotEventBuilder)
}

/**
 * A query box event carries only its event type.
 */
private fun QueryBoxEvent.toProto(): AndroidStudioEvent.Builder =
  SmlChatBotEvent.QueryBoxEvent.newBuilder()
    .setEventType(eventType.toProto())
    .let { SmlChatBotEvent.newBuilder().setQueryBoxEvent(it) }
    .let(::chatBotEventBuilder)

/**
 * REFERENCE_ADDED is reported as COMPLETION_ACCEPTED. The other five values map by matching names.
 */
private fun QueryBoxEventType.toProto(): SmlChatBotEvent.QueryBoxEventType = when (this) {
  QueryBoxEventType.COMPLETION_STARTED -> SmlChatBotEvent.QueryBoxEventType.COMPLETION_STARTED
  QueryBoxEventType.REFERENCE_ADDED -> SmlChatBotEvent.QueryBoxEventType.COMPLETION_ACCEPTED
  QueryBoxEventType.COMPLETION_DISMISSED -> SmlChatBotEvent.QueryBoxEventType.COMPLETION_DISMISSED
  QueryBoxEventType.QUERY_WITH_CONTEXT_SUBMITTED -> SmlChatBotEvent.QueryBoxEventType.QUERY_WITH_CONTEXT_SUBMITTED
  QueryBoxEventType.REFERENCE_DELETED -> SmlChatBotEvent.QueryBoxEventType.REFERENCE_DELETED
  QueryBoxEventType.IMAGE_ATTACHMENT_CLICKED -> SmlChatBotEvent.QueryBoxEventType.IMAGE_ATTACHMENT_CLICKED
}

/**
 * A context drawer event carries only its event type.
 */
private fun ContextDrawerEvent.toProto(): AndroidStudioEvent.Builder =
  SmlChatBotEvent.ContextDrawerEvent.newBuilder()
    .setEventType(eventType.toProto())
    .let { SmlChatBotEvent.newBuilder().setContextDrawerEvent(it) }
    .let(::chatBotEventBuilder)

/**
 * Exhaustive one-to-one mapping of the two drawer event types.
 */
private fun ContextDrawerEventType.toProto(): SmlChatBotEvent.ContextDrawerEventType = when (this) {
  ContextDrawerEventType.CONTEXT_DRAWER_OPENED -> SmlChatBotEvent.ContextDrawerEventType.CONTEXT_DRAWER_OPENED
  ContextDrawerEventType.CONTEXT_DRAWER_ITEM_REMOVED -> SmlChatBotEvent.ContextDrawerEventType.CONTEXT_DRAWER_ITEM_REMOVED
}

/**
 * Exhaustive mapping; COMPOSE is currently the only domain.
 */
private fun CodeDomain.toProto(): SmlChatBotEvent.CodeDomain = when (this) {
  CodeDomain.COMPOSE -> SmlChatBotEvent.CodeDomain.COMPOSE
}

/**
 * Exhaustive mapping of both hallucination types.
 */
private fun HallucinationType.toProto(): SmlChatBotEvent.HallucinationType = when (this) {
  HallucinationType.BAD_API -> SmlChatBotEvent.HallucinationType.BAD_API
  HallucinationType.COMPOSE_SEMANTICS -> SmlChatBotEvent.HallucinationType.COMPOSE_SEMANTICS
}

/**
 * Shared by the chat and transform converters. traceId becomes rpcGlobalId, and every experiment
 * id is appended in order.
 */
private fun SmlMetadata.toProto() = SmlResponseMetadata
  .newBuilder()
  .setRpcGlobalId(traceId)
  .addAllServerExperimentIds(experimentIds)

/**
 * The target and test file languages are mapped separately, so either one can come out as UNKNOWN
 * on its own.
 */
private fun StudioTestScenarioEvent.TestScenarioRequest.toProto(): AndroidStudioEvent.Builder =
  TestScenarioEvent.TestScenarioRequest.newBuilder()
    .setContextLength(contextLength)
    .setTargetFileLanguage(languageToFileType(targetFileLanguage))
    .setTestFileLanguage(languageToFileType(testFileLanguage))
    .build()
    .let { TestScenarioEvent.newBuilder().setRequest(it) }
    .testScenarioEventBuilder()

/**
 * Exhaustive one-to-one mapping that keeps the undefined value as undefined.
 */
private fun StudioTestScenarioEvent.GenerationType.toProto(): TestScenarioEvent.GenerationType {
  return when (this) {
    StudioTestScenarioEvent.GenerationType.GENERATION_TYPE_UNDEFINED -> TestScenarioEvent.GenerationType.GENERATION_TYPE_UNDEFINED
    StudioTestScenarioEvent.GenerationType.NEW_FILE -> TestScenarioEvent.GenerationType.NEW_FILE
    StudioTestScenarioEvent.GenerationType.EXISTING_FILE -> TestScenarioEvent.GenerationType.EXISTING_FILE
  }
}

/**
 * Records the misformatted-response count, the generation type, and the accept and decline counts
 * for one test-generation run.
 */
private fun StudioTestScenarioEvent.TestScenarioResult.toProto(): AndroidStudioEvent.Builder =
  TestScenarioEvent.TestScenarioResult.newBuilder()
    .setMisformattedResponseCount(misformattedResponseCount)
    .setGenerationType(generationType.toProto())
    .setNumAccept(numAccept)
    .setNumDecline(numDecline)
    .build()
    .let { TestScenarioEvent.newBuilder().setTestScenarioResult(it) }
    .testScenarioEventBuilder()

/**
 * Wraps test scenario messages under TEST_SCENARIO_EVENT.
 */
private fun TestScenarioEvent.Builder.testScenarioEventBuilder() = AndroidStudioEvent.newBuilder()
  .setKind(TEST_SCENARIO_EVENT)
  .setTestScenarioEvent(this)

/**
 * Unlike the other wrappers, this one is public and takes the builder as a parameter. Every chat
 * converter passes it as ::chatBotEventBuilder.
 */
fun chatBotEventBuilder(e: SmlChatBotEvent.Builder): AndroidStudioEvent.Builder = AndroidStudioEvent.newBuilder()
  .setKind(AndroidStudioEvent.EventKind.SML_CHATBOT_EVENT)
  .setSmlChatBotEvent(e)

/**
 * An update reports only the total number of prompts now in the library.
 */
private fun PromptLibraryUpdate.toProto(): AndroidStudioEvent.Builder = AndroidStudioEvent.newBuilder()
        .setKind(AndroidStudioEvent.EventKind.PROMPT_LIBRARY_EVENT)
        .setPromptLibraryEvent(PromptLibraryEvent.newBuilder().setUpdate(PromptLibraryEvent.Update.newBuilder().setPromptsInLibrary(totalPromptsInLibrary)))

/**
 * An invoke reports only the file type of its language, through languageToFileType.
 */
private fun PromptLibraryInvoke.toProto(): AndroidStudioEvent.Builder = AndroidStudioEvent.newBuilder()
        .setKind(AndroidStudioEvent.EventKind.PROMPT_LIBRARY_EVENT)
        .setPromptLibraryEvent(PromptLibraryEvent.newBuilder().setInvoke(PromptLibraryEvent.Invoke.newBuilder().setFileType(languageToFileType(language))))

/**
 * Sends every plug-in event to the IDE's usage tracker as its usage-statistics message. Chat events
 * with no message of their own are not sent.
 */
class ClearcutMetricsReporter : MetricsReporter {
  // The when has no else branch, so every CompletionEvent subtype must have a branch here, or the
  // file will not compile.
  override fun logCompletionEvent(event: CompletionEvent) = UsageTracker.log(
    when (event) {
      is CompletionAggregateEvent -> event.toProto()
      is CompletionRequestError -> event.toProto()
    }
  )

  // Picks one of six transform converters by subtype. Each one produces an event under the same
  // transform kind.
  override fun logTransformEvent(event: TransformEvent) = UsageTracker.log(
    when (event) {
      is Request -> event.toProto()
      is SuccessResponse -> event.toProto()
      is ErrorResponse -> event.toProto()
      is TransformShown -> event.toProto()
      is TransformAccepted -> event.toProto()
      is TransformRejected -> event.toProto()
    }
  )

  // Unlike the other log methods, this one uses else -> return: a ChatBotEvent subtype with no
  // branch is dropped without logging anything.
  override fun logChatBotEvent(event: ChatBotEvent) {
    val proto = when (event) {
      is UserFeedback -> event.toProto()
      is BotResponse -> event.toProto()
      is ActionInvoked -> event.toProto()
      is ActionResult -> event.toProto()
      is ParseResult -> event.toProto()
      is BotInvoked -> event.toProto()
      is DependencySuggestion -> event.toProto()
      is SlashAction -> event.toProto()
      is HallucinationDetectorResult -> event.toProto()
      is QueryBoxEvent -> event.toProto()
      is ContextDrawerEvent -> event.toProto()
      else -> return
    }
    // Reached only when one of the branches above produced a builder.
    UsageTracker.log(proto)
  }

  // Configuration, AI-exclude and geolocation events each have a single converter, so there is no
  // dispatch.
  override fun logConfigurationEvent(event: ConfigurationEvent) = UsageTracker.log(event.toProto())

  override fun logAiExcludeEvent(event: AiExcludeEvent) = UsageTracker.log(event.toProto())

  override fun logGeolocationEvent(event: GeolocationEvent) = UsageTracker.log(event.toProto())

  // Exhaustive dispatch over the request and result subtypes.
  override fun logTestScenarioEvent(event: StudioTestScenarioEvent) = UsageTracker.log(
    when (event) {
      is StudioTestScenarioEvent.TestScenarioRequest -> event.toProto()
      is StudioTestScenarioEvent.TestScenarioResult -> event.toProto()
    }
  )

  // The type is written fully qualified because the imported PromptLibraryEvent is the proto
  // message, not this local event type.
  override fun logPromptLibraryEvent(event: com.android.studio.ml.PromptLibraryEvent) = UsageTracker.log(
    when (event) {
      is PromptLibraryUpdate -> event.toProto()
      is PromptLibraryInvoke -> event.toProto()
    }
  )
}
