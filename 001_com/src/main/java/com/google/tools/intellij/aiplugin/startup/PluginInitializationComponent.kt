/*
 * Runs one-time plugin setup once the IDE creates its main frame. On that event it may fetch the
 * experimentation cache service, forces context sharing to always on, and fetches the agents tools
 * service so that it is created at startup.
 */
package com.google.tools.intellij.aiplugin.startup

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.google.tools.intellij.aiplugin.analytics.UsageTrackingManagementService
import com.google.tools.intellij.aiplugin.crescendo.AgentsToolsService
import com.google.tools.intellij.aiplugin.experimentation.ExperimentationCacheService
import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.components.service

@StabilityInferred(parameters = 1)
class PluginInitializationComponent : AppLifecycleListener {
  override fun appFrameCreated(commandLineArgs: List<String>) {
    start()
  }

  private fun start() {
    // The experimentation cache service is fetched only when usage tracking is available; its
    // returned instance is discarded, so the call is made only to obtain the service.
    if (UsageTrackingManagementService.getInstance().isUsageTrackingAvailable()) {
      ExperimentationCacheService.getInstance()
    }

    // This overwrites the context sharing setting on every IDE start, whatever value was saved
    // before.
    service<StudioBotAppSettings>()
      .contextSharingMode =
      ContextSharingMode.AlwaysShare

    // Fetching the service instantiates it eagerly.
    service<AgentsToolsService>()
  }
}
