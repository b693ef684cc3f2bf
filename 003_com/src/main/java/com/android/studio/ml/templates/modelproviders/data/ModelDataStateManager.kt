package com.android.studio.ml.templates.modelproviders.data

import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelProviderEvent
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.templates.modelproviders.contract.ModelProviderSettingsConfiguration
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.util.ThreeState

/**
 * Application-level persistent service that manages the state of model provider details.
 *
 * This service is responsible for loading and saving the configuration of AI model providers
 * to and from the IDE's persistent storage (`ai.providers.xml`).
 *
 * @property metricsReporter Lambda to provide the [MetricsReporter] instance, allowing for dependency injection in tests.
 * @property studioBotSettingsNotificationService Lambda to provide the [StudioBotSettingsNotificationService], for injecting dependencies in tests.
 */
@Service(Service.Level.APP)
@State(name = "ModelDataProviders", storages = [Storage(value = "ai.providers.xml", useSaveThreshold = ThreeState.NO)])
class ModelDataStateManager(
  private val metricsReporter: () -> MetricsReporter = { MetricsReporter.getInstance() },
  private val studioBotSettingsNotificationService: () -> StudioBotSettingsNotificationService = { StudioBotSettingsNotificationService.getInstance()}
) : SimplePersistentStateComponent<ModelDataStateManager.ProviderDetailsState>(ProviderDetailsState()) {

  /**
   * Represents the persistent state for all model providers.
   * This class is serialized to the `ai.providers.xml` file.
   */
  class ProviderDetailsState : BaseState() {
    var providerDetails: MutableList<ProviderDetails> by list()
  }

  /**
   * Loads the list of [ProviderDetails] from the service state.
   *
   * Works on copies of the stored details; each provider settings configuration may then add its
   * default settings, and the result is sorted by provider type.
   *
   * @return A list of the current [ProviderDetails].
   */
  fun loadState(): MutableList<ProviderDetails> {
    // Builds a new list of copies, so configurations can add entries or change them without
    // touching the stored list until saveState assigns a new one.
    val providerDetails = state.providerDetails.map { it.copy() }.toMutableList()
    ModelProviderSettingsConfiguration.modelProviderSettingsConfigurations().forEach { configLoader ->
      configLoader.loadDefaultSettings(providerDetails)
    }

    // sortBy is stable, so providers with the same rank keep their stored relative order. For
    // example, LOCAL and REMOTE both rank 3 and stay as stored.
    providerDetails.sortBy { details ->
      when (details.providerType) {
        // Assign a custom order for providers.
        ProviderType.GEMINI_FOR_GOOGLE -> 0
        ProviderType.GEMINI -> 1
        ProviderType.AI_STUDIO -> 2
        else -> 3
      }
    }

    return providerDetails
  }

  /**
   * Saves the provided list of [ProviderDetails] to the service state and persists it to disk.
   *
   * Copies of the provided details are passed to each provider settings configuration before being
   * stored. After saving, it notifies listeners and logs metrics for observability.
   *
   * @param providerDetails The list of [ProviderDetails] to save.
   */
  fun saveState(providerDetails: List<ProviderDetails>) {
    // Configurations work on copies, so the caller's list is never altered by saveSettings.
    val state = providerDetails.map { it.copy() }.toMutableList()
    ModelProviderSettingsConfiguration.modelProviderSettingsConfigurations().forEach { configLoader ->
      configLoader.saveSettings(state)
    }

    // This replaces the whole list, so any provider missing from the argument is dropped. It must
    // happen before saveSettings() so the new list is written to disk.
    this.state.providerDetails = state

    // Save the state of the IDE.
    ApplicationManager.getApplication().saveSettings()

    // Update accordingly due to setting changes
    studioBotSettingsNotificationService().notifySettingsUpdated()

    // Log the number of local and remote providers for metrics.
    val localProviders = this.state.providerDetails.filter { it.providerType == ProviderType.LOCAL}
    // The counts are taken after the configurations ran, so they reflect what was stored. Only
    // LOCAL and REMOTE are counted, and Gemini and AI Studio entries are left out.
    val remoteProviders = this.state.providerDetails.filter { it.providerType == ProviderType.REMOTE}
    metricsReporter().logModelProviderEvent(
      ModelProviderEvent.ProviderUpdate(localProviders.size, remoteProviders.size)
    )
  }

  companion object {
    /**
     * Returns the singleton instance of the [ModelDataStateManager] service.
     *
     * @return The [ModelDataStateManager] instance.
     */
    fun getInstance(): ModelDataStateManager = service<ModelDataStateManager>()
  }
}
