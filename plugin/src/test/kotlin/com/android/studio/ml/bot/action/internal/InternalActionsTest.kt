/*
 * Checks the internal actions that switch the geolock checker into test mode and set the test
 * checker's state. The companion builds the application once for all tests, declares the geolock
 * checker extension point and registers a stub checker followed by `TestGeolockChecker`. The test
 * flips the toggle twice and, after each flip, records the toggle's text as shown before the flip,
 * whether test mode is on and what the set-state action offers.
 */
package com.android.studio.ml.bot.action.internal

import com.android.studio.ml.geolock.GeolockChecker
import com.android.studio.ml.geolock.TestGeolockChecker
import com.intellij.core.CoreApplicationEnvironment
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class InternalActionsTest {
  /**
   * An event with no data, placed in "Internal" and tied to no UI, enough for these actions'
   * update and perform.
   */
  private fun event(action: AnAction) = AnActionEvent.createEvent(action, DataContext.EMPTY_CONTEXT, null, "Internal", ActionUiKind.NONE, null)

  @Test
  fun `the test geolock toggle flips the test mode, in which alone the test checker's state is offered for setting`() {
    val toggle = ToggleTestGeolockAction()
    val setState = SetTestGeolockStateAction()
    // Updates before performing, so the recorded toggle text describes the state before the flip;
    // the set-state action is updated in its own event and yields null when hidden or disabled.
    fun flip() = event(toggle).let { e ->
      toggle.update(e)
      toggle.actionPerformed(e)
      val offered = event(setState).also { setState.update(it) }.presentation.takeIf { it.isEnabledAndVisible }?.text
      Triple(e.presentation.text, GeolockChecker.isTestModeEnabled(), offered)
    }
    // The first flip turns test mode on and offers setting the test state, currently NotBlocked;
    // the second flip turns it off and hides that action.
    assertEquals(listOf(Triple("Enable Test Geolock", true, "Set Test Geolock State (now NotBlocked)"), Triple("Disable Test Geolock", false, null)),
                 listOf(flip(), flip()))
  }

  companion object {
    /**
     * Shared by all tests in the class and disposed once after them.
     */
    private val disposable = Disposer.newDisposable()

    init {
      // Creating the environment sets up the application whose extension area is read next.
      KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES)
      val area = ApplicationManager.getApplication().extensionArea
      CoreApplicationEnvironment.registerExtensionPoint(area, "com.android.sml.geolockChecker", GeolockChecker::class.java)
      // A stub checker with an Unknown state and a no-op check, registered ahead of the test
      // checker.
      val model = object : GeolockChecker {
        override val geolockState = MutableStateFlow(GeolockChecker.GeolockState.Unknown)
        override fun checkForGeolock() {}
      }
      listOf(model, TestGeolockChecker()).forEach { area.getExtensionPoint<GeolockChecker>("com.android.sml.geolockChecker").registerExtension(it, disposable) }
    }

    @JvmStatic @AfterAll fun dispose() = Disposer.dispose(disposable)
  }
}
