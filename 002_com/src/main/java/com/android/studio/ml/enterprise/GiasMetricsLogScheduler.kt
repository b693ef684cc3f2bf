/*
 * Runs a loop, started once the app frame is created, that flushes usage logs and then sleeps
 * before the next pass. Logs go out only when enterprise support is flagged on, the variant isn't
 * Free and analytics is opted in; the sleep is the flush's suggested delay, else one minute.
 */
package com.android.studio.ml.enterprise

import com.android.studio.ml.ProductVariant
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.metrics.isAnalyticsOptedIn
import com.android.studio.ml.util.applicationScope
import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.jvm.optionals.getOrNull
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.nanoseconds
import kotlin.time.Duration.Companion.seconds

class GiasMetricsLogScheduler: AppLifecycleListener {
  private val logger = Logger.getInstance(GiasMetricsLogScheduler::class.java)
  private var listener: Job? = null

  /**
   * Re-evaluated on each pass, so flag, variant or opt-in changes apply on the next iteration.
   */
  private val shouldSendLogs
    get() = StudioBotFlags.supportGiasEnterprise() &&
            ProductVariantFetcher.getInstance().getCurrentVariant().value != ProductVariant.Free &&
            isAnalyticsOptedIn()

  override fun appFrameCreated(commandLineArgs: List<String>) {
    listener = applicationScope.launch {
      while (isActive) {
        val suggestedDelay = collectAndSendLogs()

        // Adds whole seconds and nanos, e.g. 2s plus 500000000ns gives 2.5s; a null result falls
        // back to defaultWait.
        val duration = suggestedDelay?.let {
          suggestedDelay.seconds.seconds + suggestedDelay.nano.nanoseconds
        } ?: defaultWait

        delay(duration)
      }
    }
  }

  @RequiresBackgroundThread
  private fun collectAndSendLogs(): java.time.Duration? {
    if (shouldSendLogs) {
      return UsageTrackerService.getInstance().flushAndAwait().getOrNull()
    }
    return null
  }

  private companion object {
    // Wait used when no delay is suggested after sending the logs.
    val defaultWait = 1.minutes
  }
}
