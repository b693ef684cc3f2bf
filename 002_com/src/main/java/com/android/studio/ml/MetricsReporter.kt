/*
 * Defines the sink for analytics events and a single, lazily built instance that forwards every
 * call to several reporters at once. That instance is an EventDispatcher multicaster whose
 * listeners are the active model provider's reporter followed by each registered extension, so
 * callers reach all of them through one object.
 */
package com.android.studio.ml

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.util.EventDispatcher

/**
 * Receive analytics events for analysis.
 */
interface MetricsReporter {
  companion object {
    val EP_NAME = ExtensionPointName.create<MetricsReporter>("com.android.sml.metricsReporter")
    fun getInstance(): MetricsReporter = INSTANCE
    /**
     * Returns the same object as getInstance, and the JvmName gives Java callers a getter named
     * instance.
     */
    @get:JvmName("instance") val instance: MetricsReporter get() = INSTANCE
    /**
     * The SYNCHRONIZED lazy builds the multicaster once, on first access from any thread.
     */
    private val INSTANCE by lazy (LazyThreadSafetyMode.SYNCHRONIZED) {
      EventDispatcher.createMulticaster(
        MetricsReporter::class.java,
        {
          buildList {
            add(ModelProvider.activeModelProvider().metricsReporter())
            addAll(EP_NAME.extensionList)
          }
        },
      )
    }
  }

  /**
   * The methods from here to logPromptLibraryEvent have no body, so every implementation must
   * supply them.
   */
  fun logCompletionEvent(event: CompletionEvent)
  fun logTransformEvent(event: TransformEvent)
  fun logChatBotEvent(event: ChatBotEvent)
  fun logConfigurationEvent(event: ConfigurationEvent)
  fun logAiExcludeEvent(event: AiExcludeEvent)
  fun logGeolocationEvent(event: GeolocationEvent)
  fun logTestScenarioEvent(event: StudioTestScenarioEvent)
  fun logPromptLibraryEvent(event: PromptLibraryEvent)
  /**
   * These have empty default bodies, so implementations need not override them.
   */
  fun logReleaseNotesEvent(event: ReleaseNotesUrlClickedEvent) {}
  fun logRagEvent(event: RagEvent) {}
  fun logModelProviderEvent(event: ModelProviderEvent) {}
}
