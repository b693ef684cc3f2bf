/*
 * Sets three feature system properties and then loads the plug-in descriptor into a host on a new
 * Kotlin core project for each test. The first test sets a code-assist tier and onboarded flag,
 * signs in, and waits for the product variant flow to become GeminiForBusinesses. The second test
 * marks onboarding as completed and waits for the compose tool window to leave the Login screen
 * after sign-in. tearDown clears every property these tests set and disposes the project.
 */
package com.android.studio.ml.enterprise

import com.android.sml.host.Host
import com.android.sml.host.Plugin
import com.android.studio.ml.ApplicableProductVariantProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ProductVariant
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.NavDestination.Screen
import com.android.studio.ml.bot.ui.compose.ComposeToolWindowService
import com.intellij.mock.MockProject
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/** Enterprise sign-in with the plug-in's descriptor loaded by the host and the code-assist API's stand-in. */
class GiasEnterpriseTest {
  private val properties = mapOf(
    "studiobot.support.gias.enterprise" to "true",
    "studiobot.use.compose.toolwindow.ui" to "true",
    "studiobot.use.aida.simplified.onboarding" to "true",
  )
  private val disposable = Disposer.newDisposable()
  private val project = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES).project as MockProject

  init {
    // The properties are set before the host loads the descriptor.
    properties.forEach(System::setProperty)
    Host(project, LocalFileSystem.getInstance(), disposable).also { Plugin(it).load("META-INF/plugin.xml") }
  }

  @AfterEach
  fun tearDown() {
    (properties.keys + listOf("sml.codeAssist.tier", "sml.codeAssist.onboarded")).forEach(System::clearProperty)
    Disposer.dispose(disposable)
  }

  @Test
  fun `an enterprise user's product variant comes from the code-assist API once signed in`() = runBlocking<Unit> {
    System.setProperty("sml.codeAssist.tier", "enterprise-tier")
    System.setProperty("sml.codeAssist.onboarded", "true")
    // The flow is taken before logIn, so the wait below sees the change that sign-in causes.
    val variant = ApplicableProductVariantProvider.current().currentVariant
    Authenticator.current().logIn()
    // The five-second timeout makes the test fail rather than hang if the variant never arrives.
    withTimeout(5000) { variant.first { it == ProductVariant.GeminiForBusinesses } }
  }

  @Test
  fun `the login page shows before the onboarding until the user is signed in`() = runBlocking<Unit> {
    service<StudioBotAppSettings>().onboardingCompleted = true
    val screen = project.service<ComposeToolWindowService>().currentScreen
    withTimeout(5000) { screen.first { it == Screen.Login } }
    Authenticator.current().logIn()
    // Ignore is excluded as well as Login, so only a real screen shown after sign-in ends the
    // wait.
    withTimeout(5000) { screen.first { it != Screen.Login && it != Screen.Ignore } }
  }
}
