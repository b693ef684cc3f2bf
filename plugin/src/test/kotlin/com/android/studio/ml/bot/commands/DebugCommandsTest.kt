/*
 * Runs the chat's slash commands against a Kotlin compiler environment's project whose base
 * directory is a temporary folder and whose plug-in descriptor is loaded through Host. The
 * experimental-commands property is set before the descriptor loads and is cleared after each
 * test, together with the disposable. Each command goes through CommandInterpreter with an
 * Environment that dispatches on the EDT. The test opens a Kotlin file and then checks how
 * breakpoints are added, rejected and cleared.
 */
package com.android.studio.ml.bot.commands

import com.android.sml.host.Host
import com.android.sml.host.Plugin
import com.intellij.mock.MockProject
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The chat's debugger commands, with the experimental slash actions on, on the file open in the editor. */
class DebugCommandsTest {
  private val disposable = Disposer.newDisposable()
  private val project = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES).project as MockProject
  private val dir = Files.createTempDirectory("debug").toFile()

  init {
    System.setProperty("studiobot.experimental.slash.commands.enabled", "true")
    project.setBaseDir(LocalFileSystem.getInstance().refreshAndFindFileByPath(dir.path))
    Plugin(Host(project, LocalFileSystem.getInstance(), disposable)).load("META-INF/plugin.xml")
  }

  @AfterEach
  fun tearDown() {
    System.clearProperty("studiobot.experimental.slash.commands.enabled")
    Disposer.dispose(disposable)
  }

  private fun command(query: String) = runBlocking {
    // The cast throws if a query yields any other kind of result, which fails the test.
    CommandInterpreter.getInstance().execute(query, Environment(project, emptyList(), Dispatchers.EDT)) as InterpreterResult.LocallyExecuted
  }

  @Test
  fun `breakpoints are set at a line and in each function of a name, and cleared`() {
    val file = File(dir, "Greeter.kt").apply { writeText("class Greeter {\n  fun hello() {\n    println()\n  }\n\n  fun hello(name: String) {\n    println(name)\n  }\n}\n") }
    FileEditorManager.getInstance(project).openFile(LocalFileSystem.getInstance().refreshAndFindFileByPath(file.path)!!, true)
    val breakpoints = XDebuggerManager.getInstance(project).breakpointManager
    assertEquals("Added breakpoint on line 3", command("/break at 3").response)
    assertEquals("Added 2 breakpoints for hello", command("/break in hello").response)
    // Breakpoint lines are zero-based: "at 3" becomes 2, and "in hello" marks the two declaration
    // lines of the hello overloads, 2 and 6, which become 1 and 5.
    assertEquals(listOf(2, 1, 5), breakpoints.allBreakpoints.map { (it as XLineBreakpoint<*>).line })
    assertEquals(listOf("Expected line number after at", "No methods named bye found"), listOf(command("/break at five").response, command("/break in bye").response))
    // A query with neither "at" nor "in" returns an Error status rather than a message.
    assertEquals(InterpreterResult.Status.Error, command("/break 3").status)
    assertEquals("No run configuration to Debug", command("/debug").response)
    assertEquals("Cleared breakpoints", command("/clearBreakpoints").response)
    // Clearing removes the breakpoints set by both forms.
    assertEquals(0, breakpoints.allBreakpoints.size)
  }
}
