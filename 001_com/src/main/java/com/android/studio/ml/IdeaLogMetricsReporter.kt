/*
 * Every override shown sends its event to one shared helper, which writes it as an info line; what
 * gets logged is whatever the event's toString gives.
 */
package com.android.studio.ml

import com.intellij.openapi.diagnostic.Logger

/** Records every event in the IDE log, on this machine only; nothing is sent anywhere. */
object IdeaLogMetricsReporter : MetricsReporter {
  /**
   * This is a getter, so the logger is looked up on each log call rather than kept in a field.
   */
  private val logger get() = Logger.getInstance(IdeaLogMetricsReporter::class.java)

  /**
   * Data-class events such as GeolocationEvent.Failed print their fields, but a plain class such
   * as CompletionAggregateEvent prints only its default class-and-hash text.
   */
  private fun log(event: Any) = logger.info("Metrics event: $event")

  override fun logCompletionEvent(event: CompletionEvent) = log(event)
  override fun logTransformEvent(event: TransformEvent) = log(event)
  override fun logChatBotEvent(event: ChatBotEvent) = log(event)
  override fun logConfigurationEvent(event: ConfigurationEvent) = log(event)
  override fun logAiExcludeEvent(event: AiExcludeEvent) = log(event)
  override fun logGeolocationEvent(event: GeolocationEvent) = log(event)
  override fun logTestScenarioEvent(event: StudioTestScenarioEvent) = log(event)
  override fun logPromptLibraryEvent(event: PromptLibraryEvent) = log(event)
  override fun logReleaseNotesEvent(event: ReleaseNotesUrlClickedEvent) = log(event)
  override fun logRagEvent(event: RagEvent) = log(event)
  override fun logModelProviderEvent(event: ModelProviderEvent) = log(event)
}
