/*
 * Loads the plug-in descriptor into a Host and has the status bar widget manager build its
 * widgets. The test takes the popup menu of the single completion widget, signs in from it and
 * then turns code completion off. Each call to items fires popupMenuWillBecomeVisible at the
 * menu's listeners without showing it, so the items it returns reflect the current sign-in and
 * settings state.
 */
package com.android.studio.ml.completion

import com.android.sml.host.Host
import com.android.sml.host.Plugin
import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.intellij.mock.MockProject
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.CustomStatusBarWidget
import com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager
import javax.swing.JCheckBoxMenuItem
import javax.swing.JMenuItem
import javax.swing.event.PopupMenuEvent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CompletionStatusBarWidgetTest {
  /**
   * Parent of the project and host, disposed in tearDown after the settings are restored.
   */
  private val disposable = Disposer.newDisposable()
  private val project = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES).project as MockProject

  init {
    Host(project, LocalFileSystem.getInstance(), disposable).also { Plugin(it).load("META-INF/plugin.xml") }
  }

  @AfterEach
  fun tearDown() {
    // The settings are kept on disk: the next tests find them as they were.
    service<StudioBotAppSettings>().apply { isCodeCompletionEnabled = true; contextSharingMode = ContextSharingMode.Unknown }
    Disposer.dispose(disposable)
  }

  @Test
  fun `the registered completion widget's menu signs in, then turns completion off`() = runBlocking<Unit> {
    // updateAllWidgets builds the widgets, and single requires exactly one to be registered.
    val manager = project.getService(StatusBarWidgetsManager::class.java).apply { updateAllWidgets() }
    val menu = (manager.widgets.values.single() as CustomStatusBarWidget).getComponent().componentPopupMenu
    // Items are keyed by their text, so two items with the same text would keep only the last.
    fun items() = menu.apply { popupMenuListeners.forEach { it.popupMenuWillBecomeVisible(PopupMenuEvent(this)) } }
      .components.filterIsInstance<JMenuItem>().associateBy { it.text }
    // While signed out, the menu offers only configuring and signing in.
    val settings = service<StudioBotAppSettings>().apply { contextSharingMode = ContextSharingMode.NeverShare }
    assertEquals(setOf("Configure Gemini...", "Sign In"), items().keys)
    items().getValue("Sign In").doClick()
    // Waits up to 5 s for the sign-in the click starts to report an authorized state.
    withTimeout(5000) { Authenticator.current().authenticationState.first { it.hasAuthorized } }
    // Sharing and completion are set before the menu is rebuilt, so the completion item appears
    // and is checked.
    settings.contextSharingMode = ContextSharingMode.AlwaysShare
    settings.isCodeCompletionEnabled = true
    val enable = items().getValue("Enable Code Completion") as JCheckBoxMenuItem
    assertTrue(enable.isSelected)
    enable.doClick()
    // Clicking changes the setting at once; the check follows doClick with no wait.
    assertFalse(settings.isCodeCompletionEnabled)
  }
}
