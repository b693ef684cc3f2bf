/*
 * Loads the plug-in descriptor into a Host so its Gradle task managers are registered. It then
 * signs in with the Studio Bot login feature and runs two Gradle configurations, comparing what
 * each prints. `build` points a configuration at a fresh directory with an empty settings.gradle
 * and the validateDebugJourneysTest task. It starts the process and collects output until
 * termination. Only the journeys configuration gets the access-token path property and an init
 * script, and the token file under the temporary user.home holds the signed-in token. The system
 * properties the test changes are restored afterwards.
 */
package com.android.studio.ml.journeys.gradle

import com.android.sml.host.Host
import com.android.sml.host.Plugin
import com.android.studio.ml.StudioBotLoginFeature
import com.android.studio.ml.doNothingProxy
import com.google.gct.login2.GoogleLoginService
import com.google.gct.login2.LoginFeature
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.mock.MockProject
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.jetbrains.plugins.gradle.service.execution.GradleRunConfiguration
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The Gradle task managers, registered by the plug-in's descriptor and called by the host's Gradle runs. */
class JourneysGradleTaskManagerTest {
  private fun build(configuration: GradleRunConfiguration): String {
    configuration.getSettings().externalProjectPath = Files.createTempDirectory("build").apply { resolve("settings.gradle").writeText("") }.toString()
    configuration.getSettings().taskNames = listOf("validateDebugJourneysTest")
    // The state executes with a runner proxy that does nothing, and only the resulting process
    // handler is used.
    val handler = configuration.getState(DefaultRunExecutor.getRunExecutorInstance(), ExecutionEnvironment(null))
      .execute(DefaultRunExecutor.getRunExecutorInstance(), doNothingProxy<ProgramRunner<*>>())!!.processHandler
    // StringBuffer is synchronized, because the listener may append from a process-reading thread
    // while the test thread waits.
    val output = StringBuffer()
    // The latch opens once, on termination, and the await fails the test if that takes more than
    // 10 s.
    val ended = CountDownLatch(1)
    handler.addProcessListener(object : ProcessListener {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) { output.append(event.text) }
      override fun processTerminated(event: ProcessEvent) = ended.countDown()
    })
    // The listener is attached before startNotify, so no early output or termination event is
    // missed.
    handler.startNotify()
    assertTrue(ended.await(10, TimeUnit.SECONDS))
    return output.toString()
  }

  @Test
  fun `a journey run's build gets the journeys plug-in's init script and the signed-in account's token, another Gradle run neither`() {
    val disposable = Disposer.newDisposable()
    val properties = listOf("user.home", "journeys.with.gemini.execution", "journeys.with.gemini.auto.gradle.configuration")
    // A null value records an absent property, and the finally block clears it instead of setting
    // it.
    val saved = properties.associateWith { System.getProperty(it) }
    val home = Files.createTempDirectory("home")
    try {
      val project = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES).project as MockProject
      Plugin(Host(project, LocalFileSystem.getInstance(), disposable)).load("META-INF/plugin.xml")
      // The token file is written under user.home, so pointing it at a temp directory keeps writes
      // out of the real home.
      System.setProperty("user.home", home.toString())
      // drop(1) skips user.home and turns on only the two journeys flags.
      properties.drop(1).forEach { System.setProperty(it, "true") }
      GoogleLoginService.getInstance().logIn(setOf(LoginFeature.EP_NAME.findExtension(StudioBotLoginFeature::class.java)!!))

      val journeys = build(JourneysRunConfiguration(project, JourneysRunConfigurationType().configurationFactories[0]))
      val tokenFile = home.resolve(".AndroidStudioJourneysGradleTaskManager/access_token.json")
      // Expected order: the task, then the token path property, then --init-script followed by its
      // path.
      assertTrue(journeys.contains("validateDebugJourneysTest -PJourneysTestEngineInput.Proxy.accessTokenPath=$tokenFile --init-script "), journeys)
      val token = GoogleLoginService.getInstance().activeUserFlow.value!!.credential.accessToken
      // The file's JSON must hold the active credential's current access token.
      assertTrue(tokenFile.readText().contains("\"access_token\":\"$token\""), tokenFile.readText())
      // A bare GradleRunConfiguration subclass, which the journeys task manager must leave alone.
      val plain = build(object : GradleRunConfiguration(project, null, "") {})
      assertFalse(plain.contains("--init-script") || plain.contains("accessTokenPath"), plain)
    } finally {
      // Restores each property to its saved value so later tests in the JVM see the original
      // settings.
      saved.forEach { (name, value) -> if (value == null) System.clearProperty(name) else System.setProperty(name, value) }
      Disposer.dispose(disposable)
    }
  }
}
