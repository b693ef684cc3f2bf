/*
 * Loads the plug-in's descriptor into a host with usage statistics registered, then checks that
 * the analytics opt-in follows the consent box on the "Data Sharing" settings page. After one
 * event is logged, it checks that the service's flushAndAwait leaves nothing for the tracker's own
 * flush. tearDown resets the opt-in and disposes the host.
 */
package com.android.studio.ml.metrics

import com.android.sml.host.Host
import com.android.sml.host.Plugin
import com.android.sml.host.UsageStatistics
import com.android.sml.host.a
import com.android.tools.analytics.UsageTracker
import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import com.intellij.mock.MockProject
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import javax.swing.JCheckBox
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The host's usage-statistics consent as the plug-in's analytics opt-in, and the usage tracker's flush. */
class UsageStatisticsConsentTest {
  private val disposable = Disposer.newDisposable()
  private val project = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES).project as MockProject
  /**
   * Usage statistics are registered after the descriptor load, on the same host.
   */
  private val host = Host(project, LocalFileSystem.getInstance(), disposable).also { Plugin(it).load("META-INF/plugin.xml"); UsageStatistics.register(it) }

  @AfterEach
  fun tearDown() {
    UsageStatistics.optedIn = false
    Disposer.dispose(disposable)
  }

  @Test
  fun `analytics are on once the user allows usage statistics, and the enterprise flush lets go of the tracker's events`() {
    // Opt-in starts off before the page is touched.
    assertFalse(isAnalyticsOptedIn())
    // single() fails unless exactly one configurable matches "Data Sharing"; the non-null
    // assertion fails if the host builds no page for it.
    val page = host.configurable(host.configurables.single { it.a("displayName") == "Data Sharing" })!!
    (page.createComponent().getComponent(0) as JCheckBox).isSelected = true
    // The checkbox change takes effect only after apply.
    page.apply()
    assertTrue(isAnalyticsOptedIn())
    UsageTracker.log(AndroidStudioEvent.newBuilder().setKind(AndroidStudioEvent.EventKind.SML_CONFIGURATION_EVENT))
    UsageTrackerService.getInstance().flushAndAwait()
    // Zero events are left for the tracker to flush.
    assertEquals(0, UsageTracker.flush())
  }
}
