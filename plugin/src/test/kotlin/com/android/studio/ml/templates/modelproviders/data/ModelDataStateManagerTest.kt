/*
 * Tests ModelDataStateManager with a recording MetricsReporter, a real settings notification
 * service and one registered settings-configuration extension. The manager receives the reporter
 * and the service as lambdas. Saving hands copies of the providers to the extension's
 * saveSettings, then notifies listeners, then reports a metric; loading returns the extension's
 * defaults together with the stored entries in a fixed order. The extension records every entry it
 * is asked to save.
 */
package com.android.studio.ml.templates.modelproviders.data

import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelProviderEvent
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.templates.modelproviders.contract.ModelProviderSettingsConfiguration
import com.intellij.core.CoreApplicationEnvironment
import com.intellij.mock.MockApplication
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import java.lang.reflect.Proxy
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ModelDataStateManagerTest {
  private val events = mutableListOf<Any>()
  private val saved = mutableListOf<ProviderDetails>()
  private val notifications = StudioBotSettingsNotificationService()
  /**
   * Initialized for its side effect: because initializers run in declaration order, the saved
   * provider file is deleted before the manager is constructed.
   */
  private val noSavedList = java.nio.file.Files.deleteIfExists(java.nio.file.Path.of(com.intellij.openapi.application.PathManager.getConfigPath(), "options", "ai.providers.xml"))
  /**
   * Both dependencies arrive as lambdas, so the manager gets the reporter and the notification
   * service by calling them, not through application services.
   */
  private val manager = ModelDataStateManager(
    { Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MetricsReporter::class.java)) { _, _, args -> events += args[0] } as MetricsReporter },
    { notifications })

  /** Offers a Gemini entry by default, and stores none. */
  private val gemini = object : ModelProviderSettingsConfiguration {
    override fun loadDefaultSettings(providerDetails: MutableList<ProviderDetails>) { providerDetails += ProviderDetails("Gemini", ProviderType.GEMINI) }
    override fun saveSettings(providerDetails: MutableList<ProviderDetails>) {
      // Keeps the exact objects received, so the test can check that they are copies and not the
      // caller's instances.
      saved += providerDetails
      providerDetails.removeAll { it.providerType == ProviderType.GEMINI }
    }
  }

  init {
    val disposable = Disposer.newDisposable()
    ApplicationManager.setApplication(MockApplication(disposable), disposable)
    val area = ApplicationManager.getApplication().extensionArea
    CoreApplicationEnvironment.registerExtensionPoint(area, ModelProviderSettingsConfiguration.EP_NAME.name, ModelProviderSettingsConfiguration::class.java)
    area.getExtensionPoint(ModelProviderSettingsConfiguration.EP_NAME).registerExtension(gemini, disposable)
    // The listener is tied to the application's disposable and writes into the same events list as
    // the reporter, so the test sees the order of the two.
    notifications.addListener(disposable) { events += "settings updated" }
  }

  @Test
  fun `saving stores copies without the defaults and reports them, loading sorts copies with the defaults`() {
    val ollama = ProviderDetails("Ollama", ProviderType.LOCAL, ProviderData.LocalProviderData("11434"), mutableListOf(ModelDetails("Llama", "llama")))
    val given = listOf(ollama, ProviderDetails("Router", ProviderType.REMOTE), ProviderDetails("Gemini", ProviderType.GEMINI), ProviderDetails("Studio", ProviderType.AI_STUDIO))
    manager.saveState(given)
    // The caller's list keeps all four entries, even though saveSettings removes the GEMINI-typed
    // one from the list it is handed.
    assertEquals(4, given.size)
    assertEquals(false, saved.any { it === ollama })
    // The settings notification comes first, then a single ProviderUpdate metric.
    assertEquals(listOf("settings updated", ModelProviderEvent.ProviderUpdate(1, 1)), events)

    val loaded = manager.loadState()
    // Saved in LOCAL, REMOTE, GEMINI, AI_STUDIO order, the entries load as GEMINI, AI_STUDIO,
    // LOCAL, REMOTE.
    assertEquals(listOf("Gemini", "Studio", "Ollama", "Router"), loaded.map { it.description })
    (loaded[2].providerData as ProviderData.LocalProviderData).port = "1234"
    loaded[2].modelList[0].enabled = false
    val again = manager.loadState()[2]
    assertEquals(ProviderData.LocalProviderData("11434"), again.providerData)
    // Changing the loaded port and model flag does not show up in the next load, so each load
    // returns fresh copies of the provider data and model lists.
    assertEquals(true, again.modelList.single().enabled)
  }
}
