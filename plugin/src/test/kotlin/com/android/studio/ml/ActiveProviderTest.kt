/*
 * Checks that the active product variant follows both the applicable variant providers and the
 * saved settings. A mock application holds the settings and notification services and an extension
 * point for applicable providers that starts with no extensions. Coroutines are queued instead of
 * run, so each assertion comes after a drain and sees the state once all launched work has
 * finished.
 */
package com.android.studio.ml

import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.intellij.core.CoreApplicationEnvironment
import com.intellij.mock.MockApplication
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Disposer
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ActiveProviderTest {
  private val applicable = MutableStateFlow(ProductVariant.DasherUserChoice)
  /**
   * Properties initialise in order, so any ai.settings.xml under the config path's options folder
   * is deleted before settings is constructed.
   */
  private val noSavedSettings = java.nio.file.Files.deleteIfExists(java.nio.file.Path.of(com.intellij.openapi.application.PathManager.getConfigPath(), "options", "ai.settings.xml"))
  private val settings = StudioBotAppSettings()
  private val notifications = StudioBotSettingsNotificationService()
  private val application: MockApplication

  /** Runs coroutines only when [drain] is called. */
  private val queue = ArrayDeque<Runnable>()
  /**
   * The executor only queues work, so nothing runs until drain; work queued during a drain runs in
   * the same drain.
   */
  private val dispatcher = Executor { queue += it }.asCoroutineDispatcher()
  private val scope = CoroutineScope(dispatcher)
  private fun drain() { while (queue.isNotEmpty()) queue.removeFirst().run() }

  init {
    val disposable = Disposer.newDisposable()
    application = MockApplication(disposable)
    // Sets the mock as the application through which services and extension points are found.
    ApplicationManager.setApplication(application, disposable)
    application.registerService(StudioBotAppSettings::class.java, settings)
    application.registerService(StudioBotSettingsNotificationService::class.java, notifications)
    // Registers the extension point by name and adds any given extensions; it is called here with
    // none.
    fun <T : Any> register(ep: ExtensionPointName<T>, type: Class<T>, vararg extensions: T) {
      CoreApplicationEnvironment.registerExtensionPoint(application.extensionArea, ep.name, type)
      extensions.forEach { application.extensionArea.getExtensionPoint<T>(ep.name).registerExtension(it, disposable) }
    }
    register(ApplicableProductVariantProvider.EP_NAME, ApplicableProductVariantProvider::class.java)
  }

  @Test
  fun `with no applicable provider the variant is free, and a Dasher user's saved choice applies, also when settings change`() {
    // With no extension registered, current() reports Free.
    assertEquals(ProductVariant.Free, ApplicableProductVariantProvider.current().currentVariant.value)
    application.extensionArea.getExtensionPoint<ApplicableProductVariantProvider>(ApplicableProductVariantProvider.EP_NAME.name)
      .registerExtension(object : ApplicableProductVariantProvider { override val currentVariant = applicable }, application)
    // The provider launches its work on scope, so its value is checked only after drain.
    val variants = ActiveProductVariantProviderImpl(scope, dispatcher)
    drain()
    assertEquals(ProductVariant.DasherUserChoice, variants.currentVariant.value)
    // The new saved choice takes effect only after the settings notification and a drain.
    settings.productVariant = ProductVariant.GeminiForBusinesses
    notifications.notifySettingsUpdated()
    drain()
    assertEquals(ProductVariant.GeminiForBusinesses, variants.currentVariant.value)
    // Once the applicable variant is Free, the saved choice no longer applies.
    applicable.value = ProductVariant.Free
    notifications.notifySettingsUpdated()
    drain()
    assertEquals(ProductVariant.Free, variants.currentVariant.value)
  }
}
