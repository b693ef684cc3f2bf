/*
 * Tests journey XML files from reading to running. A view model reads the file, XmlTagUpdater and
 * the editor write edits back, and a Compose view takes typed keys. The editor follows test
 * results on the message bus, RecordAction turns recorder socket events into steps, and Run
 * creates a Gradle run configuration. The companion turns on the two journey flags, registers the
 * XML file type, the parser and the journeys DOM description on a shared project, and adds a
 * RecorderService. Helpers write each journey into a fresh temp directory and read it back through
 * its document. Many steps call SwingUtilities.invokeAndWait with an empty block to wait for
 * queued EDT work.
 */
package com.android.studio.ml.journeys

import com.android.studio.ml.journeys.gradle.GradleJourneysRunToken
import com.android.studio.ml.journeys.gradle.JourneysRunConfiguration
import com.android.studio.ml.journeys.gradle.JourneysRunConfigurationHelper
import com.android.studio.ml.journeys.recorder.RecordAction
import com.android.studio.ml.journeys.recorder.RecorderService
import com.android.studio.ml.journeys.recorder.RecorderService.Companion.RunningState
import com.android.tools.idea.testartifacts.instrumented.testsuite.api.AndroidTestResultListener
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidDevice
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestCase
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestCaseResult
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestSuite
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.JourneyActionArtifacts
import com.google.recorder.proto.EventProto
import com.google.recorder.proto.RecorderSocket
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import com.android.studio.ml.journeys.run.JourneysRunToken
import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.RunnerAndConfigurationSettingsImpl
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import com.android.studio.ml.journeys.view.JourneysEditorViewImpl
import com.android.studio.ml.journeys.view.JourneysEditorViewImpl.TestStatus
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import java.awt.Canvas
import com.intellij.core.CoreApplicationEnvironment
import com.intellij.mock.MockProject
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.impl.DocumentWriteAccessGuard
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.xml.DomFileDescription
import com.intellij.util.xml.DomManager
import com.intellij.util.xml.XmlFileType
import com.intellij.util.xml.XmlParserDefinition
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.jetbrains.android.util.AndroidBundle
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class JourneysTest {
  /**
   * Each call uses a new temp directory but the same file name, so two journeys share a name and
   * differ only in path.
   */
  private fun journey(text: String): VirtualFile {
    val path = Files.createTempDirectory("journeys").resolve("signin.xml").apply { writeText(text) }
    return LocalFileSystem.getInstance().refreshAndFindFileByPath(path.toString())!!
  }

  /**
   * Reads the in-memory document rather than the disk file, so the text includes edits the updater
   * has made even if they are not yet saved.
   */
  private fun text(file: VirtualFile) = FileDocumentManager.getInstance().getDocument(file)!!.text

  /**
   * refreshData runs to completion before the model is returned, so its state flows already hold
   * the file's values.
   */
  private fun model(file: VirtualFile) = JourneysEditorViewModel(project, file, null).apply { runBlocking { refreshData() } }

  /**
   * The second action carries spaces on both sides, and the model gives it trimmed as "Verify the
   * home screen shows".
   */
  private val signIn = """
    |<?xml version="1.0" encoding="utf-8"?>
    |<journey name="Sign in">
    |  <description>Signs in</description>
    |  <actions>
    |    <action>Tap on Sign in</action>
    |    <action> Verify the home screen shows </action>
    |  </actions>
    |</journey>
    |""".trimMargin()

  @Test
  fun `a journey file is read into the model, and the editor's changes are written back to it`() {
    val file = journey(signIn)
    assertTrue(runReadAction { JourneysEditorProvider().accept(project, file) })
    val model = model(file)
    assertEquals(listOf("Sign in", "Signs in", "Tap on Sign in", "Verify the home screen shows"),
      listOf(model.name.value, model.description.value) + model.actionValueList.value.map { it.value })
    assertFalse(model.isRunButtonEnabled.value)
    // With no build present the Run button starts disabled, and the tooltip is the bundle's
    // build-related message.
    assertEquals(AndroidBundle.message("android.journeys.editor.toolbar.run.button.tooltip.disabled.build"), model.runButtonTooltipText.value)

    val updater = XmlTagUpdater(project, file)
    // Trace of the action list: [Tap, Verify], then add gives [Tap, Verify, <Sign out>]. move(2,0)
    // gives [<Sign out>, Tap, Verify], remove(2) gives [<Sign out>, Tap], and updating index 1
    // gives [<Sign out>, Tap twice].
    runBlocking {
      updater.updateDescription("Signs in & out")
      updater.addNewActionToFile("Tap on <Sign out>")
      updater.moveAction(2, 0)
      updater.removeAction(2)
      updater.updateActionTagValue(1, "Tap on Sign in twice")
      updater.updateJourneyName("Session")
    }
    // The ampersand and angle brackets are stored escaped as &amp;, &lt; and &gt;. The indentation
    // of the original layout is kept.
    assertEquals("""
      |<?xml version="1.0" encoding="utf-8"?>
      |<journey name="Session">
      |  <description>Signs in &amp; out</description>
      |  <actions>
      |    <action>Tap on &lt;Sign out&gt;</action>
      |    <action>Tap on Sign in twice</action>
      |  </actions>
      |</journey>
      |""".trimMargin(), text(file))
    // After a refresh the model reads back the unescaped text that the updater wrote.
    runBlocking { model.refreshData() }
    assertEquals(listOf("Signs in & out", "Tap on <Sign out>", "Tap on Sign in twice"),
      listOf(model.description.value) + model.actionValueList.value.map { it.value })
  }

  @Test
  fun `a step added in the journey editor shows at once and is written to the file`() {
    val file = journey(signIn)
    val editor = JourneysEditor(project, file)
    // Waits for the editor's queued EDT setup before the listener is used.
    SwingUtilities.invokeAndWait {}
    editor.listener.addNewActionWithText("Swipe up")
    // The model shows the new step at once, before the file write that the next EDT flush
    // completes.
    assertEquals("Swipe up", editor.model.actionValueList.value.last().value)
    SwingUtilities.invokeAndWait {}
    assertTrue(text(file).contains("    <action>Swipe up</action>\n  </actions>"), text(file))
  }

  @OptIn(InternalComposeUiApi::class)
  @Test
  fun `keys typed into the empty step before it leaves the view go on in the step that its first key added`() {
    // This file has no actions tag, so the first typed key must create both the tag and the step.
    val file = journey("<journey name=\"Login\">\n</journey>\n")
    val editor = JourneysEditor(project, file)
    SwingUtilities.invokeAndWait {}
    // Unconfined runs the scene's coroutines inline on the calling thread, so each key's effects
    // happen before the next line.
    val scene = ImageComposeScene(400, 300, coroutineContext = Dispatchers.Unconfined) { JourneysEditorViewImpl(editor.model, editor.listener).Content() }
    try {
      repeat(2) { scene.render() }
      for (c in "Ta") {
        // A KEY_TYPED AWT event carrying the character is wrapped as the native event, which is
        // where the view reads the typed character.
        val typed = java.awt.event.KeyEvent(Canvas(), java.awt.event.KeyEvent.KEY_TYPED, 0, 0, java.awt.event.KeyEvent.VK_UNDEFINED, c)
        scene.sendKeyEvent(KeyEvent(Key.Unknown, KeyEventType.Unknown, c.code, false, false, false, false, typed))
        // Applying snapshot changes after each key lets the step made by "T" exist before "a"
        // arrives, so "a" is added to the same step.
        Snapshot.sendApplyNotifications()
      }
      scene.render()
      SwingUtilities.invokeAndWait {}
      // Both keys end up in one action, and the new tags are inserted inline without indentation.
      assertTrue(text(file).contains("<actions><action>Ta</action></actions>"), text(file))
    } finally {
      scene.close()
    }
  }

  @Test
  fun `a journey run's test results mark the editor's steps, with their screenshots, until the editor is closed`() {
    val editor = JourneysEditor(project, journey(signIn))
    SwingUtilities.invokeAndWait {}
    runBlocking { editor.model.onRunStarted() }
    // syncPublisher calls subscribers on the calling thread, so each notification's effect is
    // visible on the next line.
    val results = project.messageBus.syncPublisher(AndroidTestResultListener.TOPIC)
    val (device, suite) = AndroidDevice() to AndroidTestSuite()
    val step = AndroidTestCase("signin", "Tap on Sign in")
    results.onTestCaseStarted(device, suite, step)
    results.onTestCaseStarted(device, suite, AndroidTestCase("other", "Verify the home screen shows"))
    // The "signin" case for the first action is LOADING. The "other" case leaves the second action
    // at NONE even though its name matches that action.
    assertEquals(listOf(TestStatus.LOADING, TestStatus.NONE), editor.model.testResults.value.values.map { it.testStatus })
    step.result = AndroidTestCaseResult.FAILED
    step.additionalTestArtifacts["journeyActionScreenshot1"] = "/tmp/step1.png"
    results.onTestCaseFinished(device, suite, step)
    val first = editor.model.testResults.value.values.first()
    // The "journeyActionScreenshot1" artifact becomes the step's screenshot, together with the
    // FAILED result.
    assertEquals(TestStatus.FAILED to listOf(JourneyActionArtifacts("/tmp/step1.png")), first.testStatus to first.artifacts)
    // A closed editor hears no more runs.
    Disposer.dispose(editor)
    results.onTestCaseStarted(device, suite, AndroidTestCase("signin", "Verify the home screen shows"))
    // After disposal the new "signin" start changes nothing, and the earlier FAILED stays.
    assertEquals(listOf(TestStatus.FAILED, TestStatus.NONE), editor.model.testResults.value.values.map { it.testStatus })
  }

  @Test
  fun `Record reads the gestures sent to the recorder port into steps, until Record is chosen again`() {
    val root = Files.createTempDirectory("app").apply { resolve("build.gradle.kts").writeText("android { defaultConfig { applicationId = \"com.example.app\" } }") }
    val app = object : MockProject(null, disposable) { override fun getBasePath() = root.toString() }
    // RunManager holds one configuration and the build file gives an applicationId, which the
    // recorder setup can read.
    app.registerService(RunManager::class.java, RunManager(app).apply { addConfiguration(RunnerAndConfigurationSettingsImpl(object : RunConfiguration {})) })
    app.registerService(RecorderService::class.java, RecorderService())
    // ServerSocket(0) takes a free port and closes it at once. The port number reaches
    // RecorderService through its property.
    val port = ServerSocket(0).use { it.localPort }
    System.setProperty(RecorderService.PORT_PROPERTY, "$port")
    System.setProperty("sml.adb.devices", "emulator-5554")
    val steps = CopyOnWriteArrayList<String>()
    // A recording stopped before any gesture came frees the port for the next one.
    repeat(2) { RecordAction.actionPerformed(app) { steps += it } }
    // The third call starts the recording that receives the events.
    RecordAction.actionPerformed(app) { steps += it }
    val recorder = RecorderService.getInstance(app)
    assertEquals(RunningState.RUNNING, recorder.runningState.value)
    val events = sequenceOf(EventProto("Single finger tap", "Sign in"), EventProto("Swipe up until", "Settings"))
    // Retries for up to 50 × 100 ms, about 5 s, until the recorder's socket accepts.
    for (attempt in 1..50) if (runCatching { RecorderSocket.send(port, events) }.isSuccess) break else Thread.sleep(100)
    // Waits up to about 5 s for both steps to arrive on the listener.
    for (attempt in 1..50) if (steps.size < 2) Thread.sleep(100)
    // The fourth call is the stop that leaves the recorder in STOPPED.
    RecordAction.actionPerformed(app) { steps += it }
    // Each step is the gesture text followed by its target in quotes.
    assertEquals(listOf("Single finger tap \"Sign in\"", "Swipe up until \"Settings\""), steps)
    assertEquals(RunningState.STOPPED, recorder.runningState.value)
  }

  @Test
  fun `a journey's Run makes its run configuration once, selects it and runs the module's journeys task for the file`() {
    val root = Files.createTempDirectory("build").apply {
      resolve("settings.gradle.kts").writeText("include(\":app\")")
      resolve("app/src/journeysTest").createDirectories()
      resolve("app/build.gradle.kts").writeText("plugins { id(\"com.android.application\") }")
    }
    val file = root.resolve("app/src/journeysTest/signin.xml").apply { writeText(signIn) }
      .let { LocalFileSystem.getInstance().refreshAndFindFileByPath(it.toString())!! }
    val app = object : MockProject(null, disposable) { override fun getBasePath() = root.toString() }
    val runs = RunManager(app)
    app.registerService(RunManager::class.java, runs)
    // The :app module is chosen by its name suffix from the modules that the settings file yields.
    val module = ModuleManager.getInstance(app).modules.single { it.name.endsWith(".app") }
    // A second call reuses the configuration, so exactly one settings entry remains.
    repeat(2) { JourneysRunConfigurationHelper.startJourneyGradleTask("Sign in", file, app, module) }
    val run = runs.allSettings.single()
    val configuration = run.configuration as JourneysRunConfiguration
    // Name is "file (journey)". The filter parameter starts with a space and the project path is
    // the app directory.
    assertEquals(listOf("signin.xml (Sign in)", "validateDebugJourneysTest", " -PjourneysFilter=signin.xml", "$root/app"),
      listOf(run.name) + configuration.getSettings().taskNames + configuration.getSettings().scriptParameters + configuration.getSettings().externalProjectPath)
    assertEquals(run, runs.selectedConfiguration)
    val token = GradleJourneysRunToken()
    assertTrue(token.isRunConfigurationForJourneyFile(configuration, file, module))
    // A second signin.xml at another path is not matched, so the token compares files and not
    // names.
    assertFalse(token.isRunConfigurationForJourneyFile(configuration, journey(signIn), module))
  }

  @Test
  fun `journey files - flag and root tag decide, missing tags are made, results follow this journey's run`() {
    // Tags the file lacks are made where the DOM asks for them.
    val bare = journey("<journey>\n</journey>\n")
    runBlocking { XmlTagUpdater(project, bare).run { updateDescription("d"); addNewActionToFile("a"); updateJourneyName("n") } }
    // Missing tags are added unindented, and the name becomes an attribute on the root.
    assertEquals("<journey name=\"n\">\n<description>d</description><actions><action>a</action></actions></journey>\n", text(bare))

    // Another root tag, or the flag off, gives no journey editor and no DOM.
    val parseError = AndroidBundle.message("android.journeys.editor.error.parsing.file")
    val other = journey("<resources/>")
    // A non-journey root is refused by the provider, and the model reports the parsing error.
    assertEquals(false to parseError, runReadAction { JourneysEditorProvider().accept(project, other) } to model(other).syncErrorMessage.value)
    assertNull(model(bare).syncErrorMessage.value)
    System.setProperty(FLAG, "false")
    try {
      assertEquals(false to parseError, runReadAction { JourneysEditorProvider().accept(project, bare) } to model(bare).syncErrorMessage.value)
    } finally {
      // Both flags are reset to the values the companion set, so later tests see journeys enabled.
      System.setProperty(FLAG, "true")
      System.setProperty("journeys.with.gemini.recording", "true")
    }

    // Only runs of this journey's configuration start and end the model's run.
    val file = journey(signIn)
    val model = model(file)
    val mine = object : RunConfiguration {}
    val token = object : JourneysRunToken<AndroidProjectSystem> {
      override fun isRunConfigurationForJourneyFile(configuration: RunConfiguration, file: VirtualFile, module: Module) = configuration === mine
    }
    val module = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Module::class.java)) { _, _, _ -> null } as Module
    // Unconfined lets run events update the model inline, before the asserts that follow.
    val runs = JourneysExecutionListener(file, module, model, CoroutineScope(Dispatchers.Unconfined), token)
    fun run(c: RunConfiguration) = ExecutionEnvironment(object : RunnerAndConfigurationSettings { override val configuration = c })
    // A configuration the token does not claim leaves the model idle.
    runs.processStartScheduled("Run", run(object : RunConfiguration {}))
    assertFalse(model.isRunning.value)
    runs.processStartScheduled("Run", run(mine))
    assertTrue(model.isRunning.value)

    // Results of a run stay through a refresh of the same actions; after a reset, the old run's events are dropped.
    model.onTestFinished(0, TestStatus.PASSED)
    // Refreshing with the same actions keeps the PASSED result.
    runBlocking { model.refreshData() }
    assertTrue(model.hasTestResults.value)
    model.resetTestResults()
    // After resetTestResults, a result from the old run is dropped, so no results are recorded.
    model.onTestFinished(1, TestStatus.FAILED)
    assertFalse(model.hasTestResults.value)
  }

  companion object {
    private const val FLAG = "journeys.with.gemini.execution"
    private val disposable = Disposer.newDisposable()
    private val project: MockProject

    init {
      // The flags are set before the environment and services exist, so every reader sees them on.
      System.setProperty(FLAG, "true")
      System.setProperty("journeys.with.gemini.recording", "true")
      val env = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES)
      env.projectEnvironment.environment.registerFileType(XmlFileType, "xml")
      env.projectEnvironment.environment.registerParserDefinition(XmlParserDefinition())
      val area = ApplicationManager.getApplication().extensionArea
      CoreApplicationEnvironment.registerExtensionPoint(area, DocumentWriteAccessGuard.EP_NAME, DocumentWriteAccessGuard::class.java)
      CoreApplicationEnvironment.registerExtensionPoint(area, DomManager.EP, DomFileDescription::class.java)
      // With JourneysDomFileDescription registered, files whose root tag is journey get a DOM,
      // which the updaters use.
      area.getExtensionPoint(DomManager.EP).registerExtension(JourneysDomFileDescription(), disposable)
      project = env.project as MockProject
      project.registerService(RecorderService::class.java, RecorderService())
    }

    @JvmStatic @AfterAll fun dispose() = Disposer.dispose(disposable)
  }
}
