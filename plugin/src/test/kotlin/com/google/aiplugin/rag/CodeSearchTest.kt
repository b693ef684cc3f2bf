/*
 * Runs retrieval search end to end on one shared mock application. The companion's init builds a
 * core environment and registers the aiexclude and crawler indexes and the services they need. It
 * also installs a file manager that resolves ids through the files map, and a BM25 indexer that
 * writes to one temporary directory. Each test writes files with file, hands them to the indexer
 * with crawl and reads ranked paths back with search. The project, index directory, settings and
 * files map live in the companion, so what one test indexes stays visible to the next, and
 * settings changed inside a test are put back in finally.
 */
package com.google.aiplugin.rag

import com.android.studio.ml.aiexclude.AiExcludeIndex
import com.android.studio.ml.api.AiExcludeServiceImpl
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.StudioBot
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.rag.bm25.Bm25IndexerImpl
import com.google.aiplugin.rag.bm25.Bm25SearchTool
import com.google.aiplugin.rag.internal.CRAWLER_NAME
import com.google.aiplugin.rag.internal.RagCrawlerIndex
import com.google.aiplugin.rag.internal.RagIndexerFactory
import com.google.aiplugin.rag.internal.RagIndexerProvider
import com.google.aiplugin.rag.internal.RagIndexerProviderImpl
import com.google.aiplugin.rag.internal.RagReranker
import com.google.aiplugin.rag.internal.RagSearchToolResult
import com.google.aiplugin.rag.internal.shouldBeIndexedForRag
import com.google.aiplugin.rag.lucene.LuceneIndexWriterManagerService
import com.google.aiplugin.rag.processing.FileProcessor
import com.google.gson.Gson
import com.intellij.core.CoreApplicationEnvironment
import com.intellij.ide.util.PropertiesComponent
import com.intellij.mock.MockApplication
import com.intellij.mock.MockDumbService
import com.intellij.mock.MockProject
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.StandardFileSystems
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.openapi.vfs.impl.VirtualFileManagerImpl
import com.intellij.openapi.vfs.local.CoreLocalFileSystem
import com.intellij.openapi.vfs.local.CoreLocalVirtualFile
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileBasedIndexExtension
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class CodeSearchTest {
  /**
   * Writes text under root, creating parent folders, and returns a file whose id is one more than
   * the number of files made so far. Recording it in files is what lets the registered file
   * manager's findFileById hand it back. Ids start at 1 and keep counting across tests.
   */
  private fun file(name: String, text: String, root: Path = projectRoot): VirtualFile {
    val path = root.resolve(name).apply { parent.createDirectories(); writeText(text) }
    return (files.size + 1).let { id -> IdFile(path, id).also { files[id] = it } }
  }

  /**
   * Reading the crawler index's entry for each file is how these tests pass files to the indexer;
   * the values read are ignored.
   */
  private fun crawl(vararg files: VirtualFile) = files.forEach { FileBasedIndex.getInstance().getSingleEntryIndexData(CRAWLER_NAME, it, project) }

  /**
   * Calls the search tool's handler with the terms and reads the paths out of the JSON it returns
   * as its status, keeping their order.
   */
  private fun search(vararg terms: String): List<String> = runBlocking {
    val response = Bm25SearchTool().createHandler(ToolContext(project), Bm25SearchTool.Args(terms.toList())).handle()
    Gson().fromJson(response.status, RagSearchToolResult::class.java).paths
  }

  @Test
  fun `code_search answers the file whose path and text hold the terms first`() {
    val parser = file("src/JsonParser.kt", "class JsonParser { fun parseObject(text: String) = text.trim() }")
    val lexer = file("src/Lexer.kt", "class Lexer { fun tokens(text: String) = text.split(' ') } // for the parser")
    // README.md is crawled as well but holds neither term, so it must not be answered.
    crawl(parser, lexer, file("README.md", "A small project."))
    // The parser file matches json and parser in both its path and its text, while the lexer
    // mentions the parser only in a comment, so it comes second.
    assertEquals(listOf(parser.path, lexer.path), search("json", "parser"))
  }

  @Test
  fun `files outside the project, binary, without an id or excluded by aiexclude are not answered, nor any unshared project's`() {
    val kept = file("src/Kept.kt", "val needle = 1")
    file("src/.aiexclude", "Secret.kt")
    // NoId.kt is written straight to disk and found through the core local file system, so unlike
    // the files made by file it has no id.
    projectRoot.resolve("src/NoId.kt").writeText("val needle = 4")
    // The other candidates are a file under a different temporary directory, logo.png as the
    // binary case, and Secret.kt, which src/.aiexclude names.
    crawl(kept, file("Outside.kt", "val needle = 2", Files.createTempDirectory("other")), file("logo.png", "needle"),
      file("src/Secret.kt", "val needle = 3"), localFs.findFileByPath("$projectRoot/src/NoId.kt")!!)
    assertEquals(listOf(kept.path), search("needle"))
    // The src directory itself is not a candidate for indexing.
    assertFalse(kept.parent.shouldBeIndexedForRag(null))
    // With sharing set to never, even the kept file drops out; finally restores AlwaysShare
    // because settings is shared by every test.
    settings.contextSharingMode = ContextSharingMode.NeverShare
    try { assertEquals(emptyList<String>(), search("needle")) } finally { settings.contextSharingMode = ContextSharingMode.AlwaysShare }
  }

  @Test
  fun `a changed file is found by its new text only, once, and resource variants by their default file`() {
    val notes = file("src/Notes.kt", "val alpha = 1")
    crawl(notes)
    assertEquals(listOf(notes.path), search("alpha"))
    // The file is rewritten on disk under the same id, so the second crawl replaces its entry:
    // alpha is gone and beta answers with a single path.
    projectRoot.resolve("src/Notes.kt").writeText("val beta = 2")
    crawl(notes)
    assertEquals(emptyList<String>(), search("alpha"))
    assertEquals(listOf(notes.path), search("beta"))
    val strings = file("res/values/strings.xml", "<string name=\"app_title\">App</string>")
    // Both strings.xml files hold app_title and the French variant is crawled first, yet only the
    // file under res/values is answered.
    crawl(file("res/values-fr/strings.xml", "<string name=\"app_title\">Appli</string>"), strings)
    assertEquals(listOf(strings.path), search("app_title"))
  }

  @Test
  fun `the index outlives its indexer, and is emptied when another indexer or version built it`() {
    val kept = file("src/Gamma.kt", "val gamma = 1")
    crawl(kept)
    // Clearing the provider's state makes the next search build a new indexer, which still finds
    // gamma in the directory the first one wrote.
    RagIndexerProviderImpl.clearState()
    assertEquals(listOf(kept.path), search("gamma"))
    // Stores a different implementation and version under the indexer property; after the next
    // reset the search finds nothing, because the index was emptied.
    PropertiesComponent.getInstance().setValue("com.google.aiplugin.rag.indexer.implementation", "other.Indexer/v1")
    RagIndexerProviderImpl.clearState()
    assertEquals(emptyList<String>(), search("gamma"))
  }

  @Test
  fun `reranking drops ids that fail to convert, survives a failing ranker, and keeps topK only after all rankers`() {
    // Only the logger is supplied, so rerank comes from the interface itself.
    val reranker = object : RagReranker { override val logger = Logger.getInstance(CodeSearchTest::class.java) }
    // Three rankers, applied in order: one removes the id 1, one throws, and one reverses the
    // list.
    val rankers = listOf<suspend (List<Int>) -> List<Int>>({ it - 1 }, { error("broken") }, { it.reversed() })
    // Id 2 fails to convert and is dropped, and the first ranker removes 1. The throwing ranker
    // leaves the list as it was, and reversing gives [4, 3]. Cutting to topK = 2 before ranking
    // would leave at most one id, so this result also shows the cut comes last.
    assertEquals(listOf(4, 3), runBlocking { reranker.rerank(listOf(1, 2, 3, 4), { if (it == 2) error("gone") else it }, rankers, topK = 2) })
  }

  /** A local file with an id, as the host's file system hands out; the core's have none. */
  private class IdFile(path: Path, private val fileId: Int) : CoreLocalVirtualFile(localFs, path), VirtualFileWithId {
    override fun getId() = fileId
  }

  companion object {
    private val disposable = Disposer.newDisposable()
    /**
     * The real path, with links resolved, so the project's base path and the paths of files built
     * from it agree.
     */
    private val projectRoot = Files.createTempDirectory("proj").toRealPath()
    /**
     * Every file made by file, keyed by id; the file manager registered in init looks ids up here.
     */
    private val files = HashMap<Int, VirtualFile>()
    private val localFs = CoreLocalFileSystem()
    /**
     * Registered as the application's settings service, so tests change context sharing through
     * this instance.
     */
    private val settings = StudioBotAppSettings().apply { contextSharingMode = ContextSharingMode.AlwaysShare }
    /**
     * Set once in init and used by every search and crawl.
     */
    private lateinit var project: MockProject

    init {
      // Points the platform's system and config folders at fresh temporary directories before the
      // environment is created.
      for (k in listOf("system", "config")) System.setProperty("idea.$k.path", Files.createTempDirectory(k).toString())
      // Creating the environment installs the mock application that the rest of init registers on.
      val env = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES)
      // Lets .aiexclude files be read as plain text.
      env.projectEnvironment.environment.registerFileType(PlainTextFileType.INSTANCE, "aiexclude")
      val app = ApplicationManager.getApplication() as MockApplication
      // The index extension point is registered by hand. The aiexclude and crawler indexes are
      // then added to it and unregistered with disposable.
      CoreApplicationEnvironment.registerExtensionPoint(app.extensionArea, FileBasedIndexExtension.EXTENSION_POINT_NAME, FileBasedIndexExtension::class.java)
      for (index in listOf(AiExcludeIndex(), RagCrawlerIndex())) app.extensionArea.getExtensionPoint(FileBasedIndexExtension.EXTENSION_POINT_NAME).registerExtension(index, disposable)
      // The base path is the temporary root; files under any other directory lie outside the
      // project.
      project = object : MockProject(null, disposable) { override fun getBasePath() = projectRoot.toString() }
      project.registerService(DumbService::class.java, MockDumbService(project))
      project.registerService(AiExcludeService::class.java, AiExcludeServiceImpl(project))
      // The flags service is a proxy that answers true only for useLucindexForRag, and false for
      // every other method called on it.
      app.registerService(StudioBotFlags::class.java, Proxy.newProxyInstance(javaClass.classLoader, arrayOf(StudioBotFlags::class.java)) { _, m, _ -> m.name == "useLucindexForRag" } as StudioBotFlags)
      app.registerService(StudioBot::class.java, StudioBot())
      app.registerService(StudioBotAppSettings::class.java, settings)
      app.registerService(ProjectManager::class.java, ProjectManager(project))
      app.registerService(LuceneIndexWriterManagerService::class.java, LuceneIndexWriterManagerService())
      app.registerService(FileProcessor::class.java, FileProcessor())
      // The existing file manager is removed first, so the replacement can be registered under the
      // same key.
      app.picoContainer.unregisterComponent(VirtualFileManager::class.java.name)
      app.registerService(VirtualFileManager::class.java, object : VirtualFileManagerImpl(listOf(StandardFileSystems.local())) {
        // Resolves only ids of files made by file; any other id gives null.
        override fun findFileById(id: Int) = files[id]
      })
      ApplicationManager.setApplication(app) // drops the cached file manager
      val indexDir = Files.createTempDirectory("bm25")
      // A SupervisorJob, so one failing child coroutine does not cancel the others in the scope.
      val scope = CoroutineScope(SupervisorJob())
      // Every indexer the provider creates uses the same indexDir, which is why the index outlives
      // a cleared provider.
      val provider = RagIndexerProviderImpl(scope) { object : RagIndexerFactory { override fun createIndexer(scope: CoroutineScope) = Bm25IndexerImpl(scope, Dispatchers.IO, indexDir, 1.seconds) } }
      app.registerService(RagIndexerProvider::class.java, provider)
      // The provider is disposed together with the environment.
      Disposer.register(disposable, provider)
    }

    /**
     * Runs once after all tests and disposes the environment, the indexes and the provider
     * registered on disposable.
     */
    @JvmStatic @AfterAll fun dispose() = Disposer.dispose(disposable)
  }
}
