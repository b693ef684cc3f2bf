/*
 * Builds a temporary Gradle project with an app module and a journeysTest folder holding an empty
 * flows folder and one journey file, loads the plug-in's descriptor into a Kotlin core environment
 * project, and asks the only registered lazy run-configuration producer for configurations. The
 * contexts point at the suite folder, a subfolder, the journey file or an offset inside it. Two
 * system properties decide whether any configuration is made, and tearDown restores their earlier
 * values before disposing everything. The second test reaches the same producer through the
 * editor's Run context action.
 */
package com.android.studio.ml.journeys.gradle.runconfiguration

import com.android.sml.host.Host
import com.android.sml.host.Plugin
import com.android.tools.idea.testartifacts.testsuite.runconfiguration.TestSuiteRunConfiguration
import com.intellij.execution.Location
import com.intellij.execution.RunManager
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.actions.LazyRunConfigurationProducer
import com.intellij.execution.actions.RunContextAction
import com.intellij.mock.MockProject
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import com.intellij.util.xml.XmlFileType
import com.intellij.util.xml.XmlParserDefinition
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The journeys' test-suite producer, registered by the plug-in's descriptor, asked for a configuration of a journey folder or file. */
class JourneysTestSuiteRunConfigurationProducerTest {
  /**
   * Parent of the environment, host and plug-in, so disposing it in tearDown releases all of them.
   */
  private val disposable = Disposer.newDisposable()
  /**
   * When both are cleared the producer makes nothing; when both are "true" it makes
   * configurations.
   */
  private val flags = listOf("journeys.with.gemini.execution", "agp.test.suites.enabled")
  /**
   * Each flag's value before the test, null where it was unset, kept so tearDown can put it back.
   */
  private val saved = flags.associateWith { System.getProperty(it) }
  /**
   * The journey's name attribute, "Sign in", reappears in the configuration name "signin.xml (Sign
   * in)".
   */
  private val root = Files.createTempDirectory("build").apply {
    resolve("settings.gradle.kts").writeText("include(\":app\")")
    resolve("app/build.gradle.kts").apply { parent.createDirectories() }.writeText("plugins { id(\"com.android.application\") }")
    resolve("app/src/journeysTest/flows").createDirectories()
    resolve("app/src/journeysTest/signin.xml").writeText("<?xml version=\"1.0\"?>\n<journey name=\"Sign in\">\n  <actions><action>Tap on Sign in</action></actions>\n</journey>\n")
  }
  /**
   * The XML file type and parser are registered so PsiManager.findFile on signin.xml returns a
   * parsed file whose findElementAt can reach its elements.
   */
  private val project = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES)
    .apply {
      projectEnvironment.environment.registerFileType(XmlFileType, "xml")
      projectEnvironment.environment.registerParserDefinition(XmlParserDefinition())
    }.project as MockProject

  init {
    // The base directory is the temporary root, so the project the host sees is the one written
    // above.
    project.setBaseDir(LocalFileSystem.getInstance().refreshAndFindFileByPath(root.toString()))
    // The descriptor load registers the producer; the producer getter calls single(), which fails
    // unless exactly one lazy producer is registered.
    Plugin(Host(project, LocalFileSystem.getInstance(), disposable)).load("META-INF/plugin.xml")
  }

  @AfterEach
  fun tearDown() {
    // A flag that was unset before the test is cleared again rather than set to null.
    saved.forEach { (name, value) -> if (value == null) System.clearProperty(name) else System.setProperty(name, value) }
    Disposer.dispose(disposable)
  }

  /** The context of [path] in the suite: the folder, the file, or the element at [offset] of the file. */
  private fun context(path: String, offset: Int? = null): ConfigurationContext = runReadAction {
    val file = LocalFileSystem.getInstance().refreshAndFindFileByPath("$root/app/src/journeysTest/$path")!!
    val psi = PsiManager.getInstance(project)
    // With an offset whose findElementAt returns null, the element falls back to the whole file.
    val element = if (file.isDirectory) psi.findDirectory(file)!! else psi.findFile(file)!!.let { f -> offset?.let(f::findElementAt) ?: f }
    // single() requires exactly one module whose name ends in ".app" once the descriptor has
    // loaded.
    ConfigurationContext(Location(element), ModuleManager.getInstance(project).modules.single { it.name.endsWith(".app") }, DataContext.EMPTY_CONTEXT, project)
  }

  /**
   * A getter, so the extension list is read again on each use.
   */
  private val producer get() = LazyRunConfigurationProducer.EP_NAME.extensionList.single()

  /** The name and script parameters of the configuration made for [context], or null when none is. */
  private fun made(context: ConfigurationContext) = runReadAction { producer.createConfigurationFromContext(context) }
    ?.let { it.configurationSettings.name to (it.configuration as TestSuiteRunConfiguration).getSettings().scriptParameters }

  @Test
  fun `the suite's folder runs all journeys, a folder or journey in it the filtered ones, and the first run sets the journeys task`() {
    flags.forEach { System.clearProperty(it) }
    // With both flags cleared, even the suite folder yields no configuration.
    assertNull(made(context("")))
    flags.forEach { System.setProperty(it, "true") }
    // The suite folder runs everything, so there is no journeysFilter parameter.
    assertEquals("All journeys" to null, made(context("")))
    // A folder filters by its name; the parameter string starts with a space.
    assertEquals("flows" to " -PjourneysFilter=flows", made(context("flows")))
    val journey = " -PjourneysFilter=signin.xml"
    assertEquals("signin.xml (Sign in)" to journey, made(context("signin.xml")))
    // The XML declaration line is 22 characters with its newline, so offset 22 is the "<" that
    // opens the journey element, and the element there gives the same configuration as the file.
    assertEquals("signin.xml (Sign in)" to journey, made(context("signin.xml", offset = "<?xml version=\"1.0\"?>\n".length)))
    // Offset 30 is the space after "<journey" inside the start tag; the element found there yields
    // no configuration from the producer.
    assertNull(made(context("signin.xml", offset = 30)))

    val all = runReadAction { producer.createConfigurationFromContext(context("")) }!!
    // Adding the settings to RunManager is what findExistingConfiguration searches next.
    RunManager.getInstance(project).addConfiguration(all.configurationSettings)
    assertEquals(all.configurationSettings, runReadAction { producer.findExistingConfiguration(context("")) })
    // The stored all-journeys configuration is not matched by the journey file's context.
    assertNull(runReadAction { producer.findExistingConfiguration(context("signin.xml")) })
    val configuration = all.configuration as TestSuiteRunConfiguration
    // Configurations made by the producer carry the token-forwarding option as user data set to
    // true.
    assertEquals(true, configuration.getUserData(GeminiEnabledTestSuiteRunConfigurationExtension.BooleanOptions.FORWARD_STUDIO_GEMINI_ACCESS_TOKEN.userDataKey))
    var started = false
    // onFirstRun must call the callback and, as the next assert shows, set the task list.
    producer.onFirstRun(all, context("")) { started = true }
    assertTrue(started)
    assertEquals(listOf("validateDebugJourneysTest"), configuration.getSettings().taskNames)
  }

  @Test
  fun `Run in the editor's menu offers the journey with the caret anywhere in its file`() {
    // The flags are set without clearing first; tearDown still restores them.
    flags.forEach { System.setProperty(it, "true") }
    val file = LocalFileSystem.getInstance().refreshAndFindFileByPath("$root/app/src/journeysTest/signin.xml")!!
    // The cast to the host's editor type gives access to its Swing text area, whose caret is set
    // on the event thread.
    val editor = EditorFactory.getInstance().createEditor(FileDocumentManager.getInstance().getDocument(file)!!, project) as Host.TextAreaEditor
    // Caret at offset 30, the spot where the producer alone returned null above, yet the action
    // below still offers the journey.
    SwingUtilities.invokeAndWait { editor.area.caretPosition = 30 }
    // Answers only the project, editor and file keys by name; every other key gives null.
    val data = DataContext { mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.EDITOR.name to editor, CommonDataKeys.VIRTUAL_FILE.name to file)[it] }
    val run = RunContextAction()
    val event = AnActionEvent.createEvent(data, run.templatePresentation.clone(), "EditorPopup", ActionUiKind.NONE, null)
    // update fills in the presentation text and enabled state that the assert reads.
    run.update(event)
    assertEquals("Run 'signin.xml (Sign in)'" to true, event.presentation.text to event.presentation.isEnabled)
    // Releases the editor created at the start of this test.
    EditorFactory.getInstance().releaseEditor(editor)
  }
}
