/*
 * Runs the agent's read, write, URL and search tools inside a headless Kotlin core environment
 * whose project root is a temporary folder. The companion's init runs when the class loads, before
 * any instance field. It registers file types, a document manager that saves to disk, the
 * aiexclude index, the needed extension points and a flags proxy. call builds a tool's arguments
 * from a name-to-value map and runs its handler to completion, and the tests check the result's
 * status, error or changes. Approval comes either from a SettableApprovalProvider set on the
 * context or from choose, which records a write-permission decision.
 */
package com.google.aiplugin.agents.tools

import com.android.studio.ml.aiexclude.AiExcludeIndex
import com.android.studio.ml.api.AiExcludeServiceImpl
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.timeline.messages.ReadUrlToolCallController
import com.android.studio.ml.metrics.AiCodeEditingActionListener
import com.android.tools.idea.studiobot.AiExcludeService
import com.google.aiplugin.agents.Response.ToolExecutionStatus
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolsProvider
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ReadyProvider
import com.android.studio.ml.doNothingProxy
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.mock.MockApplication
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import com.google.aiplugin.agents.permissions.FilePermissionRequest
import com.google.aiplugin.agents.permissions.PermissionDecision
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.aiplugin.agents.tools.read.GetFileTextByPathTool
import com.google.aiplugin.agents.tools.read.ReadFileTool
import com.google.aiplugin.agents.tools.read.ReadUrlArgs
import com.google.aiplugin.agents.tools.read.ReadUrlHandler
import com.google.aiplugin.agents.tools.read.ReadUrlTool
import com.google.aiplugin.agents.tools.write.DeleteFileTool
import com.google.aiplugin.agents.tools.write.ReplaceTextTool
import com.google.aiplugin.agents.tools.write.WriteFileTool
import com.intellij.core.CoreApplicationEnvironment
import com.intellij.core.CoreProjectScopeBuilder
import com.intellij.mock.MockDumbService
import com.intellij.mock.MockFileIndexFacade
import com.intellij.mock.MockProject
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.impl.DocumentWriteAccessGuard
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.SavingFileDocumentManager
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.search.ProjectScopeBuilder
import com.intellij.util.indexing.FileBasedIndexExtension
import com.jetbrains.cmake.registerCMake
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AgentToolsTest {
  /**
   * toRealPath resolves links, so the base path and the file paths passed to the tools share one
   * form. Each test instance gets its own folder.
   */
  private val root = Files.createTempDirectory("proj").toRealPath()
  /**
   * getBasePath is overridden so the tools see root as the project base. The services registered
   * below are the ones the tools are expected to look up.
   */
  private val project = object : MockProject(null, disposable) { override fun getBasePath() = root.toString() }.apply {
    registerService(DumbService::class.java, MockDumbService(this))
    registerService(AiExcludeService::class.java, AiExcludeServiceImpl(this))
    registerService(ProjectScopeBuilder::class.java, CoreProjectScopeBuilder(this, MockFileIndexFacade(this)))
  }
  /**
   * Tests change this context by setting or clearing userApprovalProvider.
   */
  private val context = ToolContext(project)

  /**
   * Writes the text under root and returns the file's absolute path.
   */
  private fun file(name: String, text: String) = root.resolve(name).apply { writeText(text) }.toString()

  /**
   * ReflectionUtil maps the names in args to the tool's argument class, and runBlocking waits for
   * the handler's result.
   */
  private fun <A : Any> call(tool: Tool<A>, args: Map<String, Any?>) =
    runBlocking { tool.createHandler(context, ReflectionUtil.instantiateArgs(tool.getArgKlass(), args)).handle() }

  private fun replace(args: Map<String, Any?>) = call(ReplaceTextTool(), args)

  private fun delete(path: String) = call(DeleteFileTool(), mapOf("absolutePath" to path))

  private fun read(path: String) = call(ReadFileTool(), mapOf("absolutePath" to path))

  /**
   * Builds a write request for the path, runs the option whose label starts with label, and
   * returns the decision it records.
   */
  private fun choose(path: String, label: String) =
    FilePermissionRequest.requestWrite(context, File(path)).getApprovalOptions(context).options.first { it.first.startsWith(label) }.second()

  @Test
  fun `read_url reads the page the model names, unless the user rejects it`() {
    // Port 0 lets the system pick a free port. /page answers 200 and any other path answers 404,
    // both with the body "hello".
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      createContext("/") { it.sendResponseHeaders(if (it.requestURI.path == "/page") 200 else 404, 0); it.responseBody.use { b -> b.write("hello".toByteArray()) } }
      start()
    }
    try {
      val url = "http://127.0.0.1:${server.address.port}"
      assertTrue(ReadUrlTool().description.startsWith("Retrieves the contents of the given URL\nEach time you request"))
      // A successful read puts the page body in status.
      assertEquals("hello", call(ReadUrlTool(), mapOf("url" to "$url/page")).status)
      // A 404 becomes an error message instead of the page body.
      assertEquals("The URL request resulted in an error with status code 404", call(ReadUrlTool(), mapOf("url" to "$url/gone")).status)
      context.userApprovalProvider = SettableApprovalProvider().apply { setDecision(ApprovalStatus.Rejected) }
      val rejected = call(ReadUrlTool(), mapOf("url" to "$url/page"))
      assertEquals("Error: User did not approve reading that URL.", rejected.status)
      // Restored from the history, the rejected read shows as not approved.
      assertEquals(false, ReadUrlToolCallController(ReadUrlTool().restoreHandler(project, ReadUrlArgs("$url/page"), rejected) as ReadUrlHandler).isApproved.value)
    } finally {
      // Runs even when an assertion fails, so the server's port is released.
      server.stop(0)
    }
  }

  @Test
  fun `web_search in the agent's tools asks the active model for the query, and tells its failure after three tries`() {
    var calls = 0
    var fail = false
    // Delegates every method to a proxy that does nothing, except generateContent. That method
    // counts its calls, throws once fail is set, and otherwise echoes the single text chunk of the
    // last prompt message.
    val model = object : Model by doNothingProxy<Model>() {
      override fun generateContent(prompt: Prompt, config: GenerationConfig) = flow<Content> {
        calls++
        if (fail) error("offline")
        emit(Content.TextContent("results for " + (prompt.messages.last().chunks.single() as Prompt.TextChunk).text))
      }
    }
    (ApplicationManager.getApplication() as MockApplication).registerService(ActiveModelProvider::class.java, object : ActiveModelProvider {
      override val modelProvider = MutableStateFlow<ModelProvider>(ReadyProvider(model))
    }, disposable)
    // single throws unless exactly one tool is named web_search.
    @Suppress("UNCHECKED_CAST") val search = ToolsProvider.getTools(project).single { it.name == "web_search" } as Tool<Any>
    // The echoed text shows that the tool sends the model "Query: " followed by the user's query.
    assertEquals("results for Query: compose 1.9", call(search, mapOf("query" to "compose 1.9")).status)
    fail = true
    // The first search counted 1 call, so a total of 4 means the failing search made three
    // attempts before it reported the error.
    assertEquals("The search request resulted in an error: offline" to 4, call(search, mapOf("query" to "x")).error to calls)
  }

  @Test
  fun `read_file and get_file_text_by_path return a project file's text`() {
    val path = file("A.kt", "val a = 1\n")
    // Both tools return the same text, and a missing file gives "file not found".
    assertEquals(listOf("val a = 1\n", "val a = 1\n", "file not found"),
      listOf(read(path).status, call(GetFileTextByPathTool(), mapOf("absolutePath" to path)).status, read("$root/B.kt").status))
  }

  @Test
  fun `write_file creates a new file, with its folders, on disk`() {
    // The folders src/main do not exist yet, so the write has to create them.
    val path = root.resolve("src/main/New.kt")
    val written = call(WriteFileTool(), mapOf("absolutePath" to "$path", "text" to "val n = 1\n"))
    // The single change is marked as a new file, and the text is on disk.
    assertEquals(listOf("file was written", true, "val n = 1\n"), listOf(written.status, written.changes!!.single().isNewFile, path.readText()))
    // A text file of a type no one registers is plain text.
    assertEquals("file was written", call(WriteFileTool(), mapOf("absolutePath" to "$root/NOTES.md", "text" to "# Notes\n")).status)
  }

  @Test
  fun `delete_file removes the file from disk`() {
    val path = file("Old.kt", "x")
    // The file is gone after the delete.
    assertEquals("file was deleted" to false, delete(path).status to File(path).exists())
  }

  @Test
  fun `a document edited then saved reaches the disk, in the file's line separators`() {
    // The file starts with CRLF line separators.
    val path = file("C.kt", "a\r\nb\r\n")
    // Loading through the VFS gives the document from the saving FileDocumentManager registered in
    // init.
    val document = FileDocumentManager.getInstance().getDocument(LocalFileSystem.getInstance().findFileByPath(path)!!)!!
    // The edit and the save run inside a write command action, which document changes require.
    WriteCommandAction.runWriteCommandAction(project) { document.setText("a\nc\n"); FileDocumentManager.getInstance().saveDocument(document) }
    // The disk keeps CRLF while the document and read_file show LF.
    assertEquals("a\r\nc\r\n" to "a\nc\n", File(path).readText() to read(path).status)
  }

  @Test
  fun `replace_text replaces every occurrence once writes in the project are allowed, or when the user approves`() {
    // Two lines contain f(1) and one contains F(1), which shows the match is case-sensitive.
    val path = file("A.kt", "x = f(1)\ny = f(1)\nz = F(1)\n")
    val args = mapOf("absolutePath" to path, "oldText" to "f(1)", "newText" to "g(2)")
    context.userApprovalProvider = SettableApprovalProvider().apply { setDecision(ApprovalStatus.Approved) }
    val asked = replace(args)
    val change = asked.changes!!.single()
    assertEquals(listOf("file was written", "x = g(2)\ny = g(2)\nz = F(1)\n", "x = g(2)\ny = g(2)\nz = F(1)\n"),
      listOf(asked.status, FileDocumentManager.getInstance().getDocument(change.virtualFile)!!.text, File(path).readText()))
    // A change approved by the user is not auto-approved. The diff counts the two changed lines as
    // 2 added and 2 removed.
    assertEquals(listOf(false, 2, 2), listOf(change.isAutoApproved, change.diff.plus, change.diff.minus))
    // Clearing the provider makes the next edit depend only on the stored write permission.
    context.userApprovalProvider = null
    choose(path, "Allow writing files in the project")
    // oldText is g(2) because the first replace already changed the file; with the project grant
    // the change is approved without asking.
    assertEquals(true, replace(args + ("oldText" to "g(2)")).changes!!.single().isAutoApproved)
  }

  @Test
  fun `edits of aiexcluded files, of files outside the project and denied edits are refused`() {
    // Lists secret.txt for exclusion; aiexclude files are read as plain text because of the
    // registration in init.
    file(".aiexclude", "secret.txt\n")
    val secret = file("secret.txt", "s")
    // A temporary file outside root, so it lies outside the project.
    val outside = Files.createTempFile("outside", ".txt").toRealPath().toString()
    assertEquals("file blocked by aiexclude" to ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE, delete(secret).let { it.error to it.toolExecutionStatus })
    assertEquals("file not in project" to ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT, delete(outside).let { it.error to it.toolExecutionStatus })
    assertEquals(listOf("file blocked by aiexclude", "file not in project"), listOf(read(secret).status, read(outside).status))
    val created = Files.createTempDirectory("outside").resolve("New.kt")
    // A write outside the project fails and creates no file.
    assertEquals("file not in project or vcs roots" to false, call(WriteFileTool(), mapOf("absolutePath" to "$created", "text" to "x")).error to created.exists())
    val path = file("B.kt", "val x = 1\n")
    assertEquals(PermissionDecision.DENIED, choose(path, "Never allow"))
    val denied = replace(mapOf("absolutePath" to path, "oldText" to "1", "newText" to "2"))
    // A stored denial refuses the edit without asking and returns no changes.
    assertEquals(listOf("User rejected the proposed change.", ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL, null),
      listOf(denied.error, denied.toolExecutionStatus, denied.changes))
  }

  @Test
  fun `arguments are built by name, enum constants by their names, whole numbers as Int, unknown keys dropped`() {
    // A local class with a default for ratio, so ratio may be left out of the map.
    class Args(val mode: ToolExecutionStatus, val count: Int, val ratio: Float = 0.5f)
    // The enum is found by constant name, 3.0 is converted to Int 3, and "other" is ignored.
    val args = ReflectionUtil.instantiateArgs(Args::class, mapOf("mode" to "ERR_FILE_NOT_FOUND", "count" to 3.0, "other" to 1))
    assertEquals(ToolExecutionStatus.ERR_FILE_NOT_FOUND to 3, args.mode to args.count)
    // A Double is converted to a Float parameter.
    assertEquals(0.25f, ReflectionUtil.instantiateArgs(Args::class, mapOf("mode" to "OK", "count" to 1.0, "ratio" to 0.25)).ratio)
    // Constant names are matched case-sensitively, so "ok" finds no constant and the lookup
    // throws.
    assertThrows(NoSuchElementException::class.java) { ReflectionUtil.instantiateArgs(Args::class, mapOf("mode" to "ok", "count" to 1.0)) }
  }

  companion object {
    /**
     * Owns the environment, the project and the service registrations for every test in the class.
     */
    private val disposable = Disposer.newDisposable()

    init {
      // The system path points to a temporary folder before the environment is created.
      System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
      val env = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES)
      // Makes files with the aiexclude extension plain text.
      env.projectEnvironment.environment.registerFileType(PlainTextFileType.INSTANCE, "aiexclude")
      registerCMake(env.projectEnvironment.environment)
      // Removes the existing FileDocumentManager registration so the saving manager can take its
      // place.
      env.projectEnvironment.environment.application.apply { picoContainer.unregisterComponent(FileDocumentManager::class.java.name) }
        .registerService(FileDocumentManager::class.java, SavingFileDocumentManager())
      val area = ApplicationManager.getApplication().extensionArea
      // The file-based index extension point is created first, because AiExcludeIndex is
      // registered on it.
      CoreApplicationEnvironment.registerExtensionPoint(area, FileBasedIndexExtension.EXTENSION_POINT_NAME, FileBasedIndexExtension::class.java)
      area.getExtensionPoint(FileBasedIndexExtension.EXTENSION_POINT_NAME).registerExtension(AiExcludeIndex(), disposable)
      // Creates empty extension points, so lookups made during editing find them.
      CoreApplicationEnvironment.registerExtensionPoint(area, AiCodeEditingActionListener.EP_NAME, AiCodeEditingActionListener::class.java)
      CoreApplicationEnvironment.registerExtensionPoint(area, DocumentWriteAccessGuard.EP_NAME, DocumentWriteAccessGuard::class.java)
      // The proxy answers true for a method named isPermissionModelEnabled and false for any
      // other.
      env.projectEnvironment.environment.registerApplicationService(StudioBotFlags::class.java,
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(StudioBotFlags::class.java)) { _, m, _ -> m.name == "isPermissionModelEnabled" } as StudioBotFlags)
    }

    @JvmStatic @AfterAll fun dispose() = Disposer.dispose(disposable)
  }
}
