/*
 * Checks how chatbot answers are parsed, resolved and merged, using one Kotlin compiler
 * environment that the companion object builds. Text chunks become topic blocks. Kotlin code
 * chunks become blocks with fragments, actions, qualified names and dependencies, and CodeMerger
 * folds a parsed block into a user's PsiFile. The companion init creates a MockProject, swaps in
 * plain code-style, POM and reference services, and registers extension points, including
 * JvmCodeBlockParser and IndexedServices for name lookups. Each test builds its own
 * BotResponseParser on that shared project. The guesser test writes source files under the shared
 * temporary root, and those files stay there for the rest of the run.
 */
package com.android.studio.ml.bot.parse

import com.android.studio.ml.AndroidPluginServices
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.PlainProjectServices
import com.android.studio.ml.SmlConversation.CodeChunk
import com.android.studio.ml.SmlConversation.TextChunk
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.action.CodeMerger
import com.android.studio.ml.bot.parse.resolve.ImportGuesser
import com.android.studio.ml.point
import com.android.tools.idea.studiobot.MimeType
import com.intellij.lang.Language
import com.intellij.lang.java.JavaLanguage
import com.intellij.mock.MockProject
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.impl.DocumentWriteAccessGuard
import com.intellij.openapi.module.Module
import com.intellij.openapi.util.Disposer
import com.intellij.psi.impl.source.tree.TreeCopyHandler
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.pom.PlainPomModel
import com.intellij.pom.PomModel
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.psi.codeStyle.PlainCodeStyleManager
import java.lang.reflect.Proxy
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.jetbrains.kotlin.idea.KotlinLanguage
import org.jetbrains.kotlin.idea.references.NameReferences
import org.jetbrains.kotlin.psi.KotlinReferenceProvidersService
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ParseTest {
  /** The items a build index would know by simple name. */
  private class IndexedServices : AndroidPluginServices by PlainProjectServices() {
    /**
     * Package shared by most entries, so an entry's fully qualified name is this package plus the
     * simple name.
     */
    private val flow = "kotlinx.coroutines.flow"
    /**
     * Every entry carries the same artifact coordinate and version, so any set of resolved names
     * yields one dependency. The ext flag is set only for asStateFlow, which the resolution test
     * expects imported rather than qualified.
     */
    private fun item(name: String, pkg: String = flow, ext: Boolean = false) =
      AndroidPluginServices.ImportData("$pkg.$name", pkg, "org.jetbrains.kotlinx:kotlinx-coroutines-core", "1.8.0", ext)
    /**
     * Flow has two candidates, with the nested Channel.Flow listed first; the guesser test expects
     * both at priority 3 in this order. Any other name returns an empty list.
     */
    override fun getImportData(name: String) = when (name) {
      "MutableStateFlow" -> listOf(item(name))
      "asStateFlow" -> listOf(item(name, ext = true))
      "Flow" -> listOf(item("Channel.Flow", "kotlinx.coroutines.channels"), item(name))
      else -> emptyList()
    }
    /**
     * Reports Compose for any module, which lets the guesser test expect the androidx.compose.ui
     * class ranked first for Kotlin.
     */
    override fun usesCompose(module: Module) = true
  }

  /**
   * Parses text into an in-memory Kotlin PsiFile of the shared project; it serves as the user's
   * file for merging and as the context file for ImportGuesser.
   */
  private fun kt(text: String) = PsiFileFactory.getInstance(project).createFileFromText(KotlinLanguage.INSTANCE, text)

  /**
   * Wraps text as a code chunk with no metadata, Kotlin by default; passing null gives a chunk
   * whose language is unknown, as in the split-fence test.
   */
  private fun code(text: String, language: MimeType? = MimeType.KOTLIN) = CodeChunk(text, SmlMetadata.NONE, language)

  @Test
  fun `an answer's text and Kotlin code become blocks, the code with its actions and fragments`() {
    val parser = BotResponseParser.create(project, "Clean up the following code: fun inc(x: Int) = x+1")
    // The markdown link in this text chunk is expected to come back as a Topic of its label and
    // target.
    val text = parser.parseChunk(TextChunk("Here it is, see [Functions](https://kotlinlang.org/docs/functions.html):")) as TextBlock
    val block = parser.parseChunk(code("import kotlin.math.max\n\nfun inc(x: Int): Int {\n    return max(x, 0) + 1\n}")) as CodeBlock
    assertEquals(listOf(Topic("Functions", "https://kotlinlang.org/docs/functions.html")), text.topics)
    // Actions are compared as an ordered list, so changing their order fails this check.
    assertEquals(listOf(CodeBlockAction.INSERT_AT_CURSOR, CodeBlockAction.NEW_FILE, CodeBlockAction.SCRATCH_FILE, CodeBlockAction.MERGE_SUGGESTION), block.actions)
    // The blank line between the import and the function belongs to neither fragment.
    assertEquals(listOf(CodeFragmentType.IMPORTS to "import kotlin.math.max", CodeFragmentType.DECLARATIONS to "fun inc(x: Int): Int {\n    return max(x, 0) + 1\n}"),
      block.fragments.map { it.type to it.text })
    // The actions block repeats the topics from an earlier text chunk of the same parser, so the
    // parser keeps state across parseChunk calls.
    assertEquals(text.topics, parser.createActionsBlock().topics)
  }

  @Test
  fun `unresolved names are qualified, extensions imported, and their artifacts become dependencies`() {
    // Neither MutableStateFlow nor asStateFlow is imported in the chunk, so both can resolve only
    // through IndexedServices.
    val block = BotResponseParser.create(project, "q").parseChunk(code("val state: MutableStateFlow<Int> = MutableStateFlow(0)\nval view = state.asStateFlow()")) as CodeBlock
    val flow = "kotlinx.coroutines.flow"
    // MutableStateFlow is written fully qualified at both of its uses, while asStateFlow gets an
    // import line and a blank line, since Kotlin has no syntax for a qualified extension call.
    assertEquals("import $flow.asStateFlow\n\nval state: $flow.MutableStateFlow<Int> = $flow.MutableStateFlow(0)\nval view = state.asStateFlow()", block.fixedText)
    // Both names come from one coordinate and version, so exactly one dependency is expected.
    assertEquals(listOf(DependencyInfo("org.jetbrains.kotlinx:kotlinx-coroutines-core:1.8.0")), block.dependencies)
    assertEquals(CodeBlockAction.ADD_DEPENDENCIES, block.actions.last())
  }

  @Test
  fun `the guesser ranks Compose names first in a Compose project's Kotlin, then the code's own language's stdlib, then indexed names`() {
    // Puts a Flow class in package androidx.compose.ui into the project sources so the guesser can
    // find it there.
    root.resolve("src/ui").createDirectories().resolve("Flow.kt").writeText("package androidx.compose.ui\n\nclass Flow\n")
    // A second project-source Flow, this one in package kotlin.flows; the expected lists rank it
    // as the language's stdlib.
    root.resolve("src/Std.kt").writeText("package kotlin.flows\n\nclass Flow\n")
    // Pairs each candidate's fully qualified name with its priority. In the expected lists a lower
    // number ranks earlier.
    fun guess(language: Language) = ImportGuesser(project, kt("")).getImportsFor("Flow", language).map { it.import.importedItemFqName to it.priority }
    val indexed = listOf("kotlinx.coroutines.channels.Channel.Flow" to 3, "kotlinx.coroutines.flow.Flow" to 3)
    // For Kotlin the Compose class comes first at -1, then kotlin.flows at 0, then both indexed
    // names at 3 in IndexedServices order.
    assertEquals(listOf("androidx.compose.ui.Flow" to -1, "kotlin.flows.Flow" to 0) + indexed, guess(KotlinLanguage.INSTANCE))
    // For Java the Compose class is not offered at all, and kotlin.flows drops to priority 2.
    assertEquals(listOf("kotlin.flows.Flow" to 2) + indexed, guess(JavaLanguage.INSTANCE))
  }

  @Test
  fun `a method merges into its class by signature, and docs-only merging adds only the documentation`() {
    val user = kt("class Greeter {\n    fun greet(name: String) = \"Hi \$name\"\n\n    fun bye() = \"Bye\"\n}\n")
    // The answer adds KDoc, writes the parameter type as kotlin.String and changes the body, but
    // leaves out bye.
    val answer = "class Greeter {\n    /** Greets [name]. */\n    fun greet(name: kotlin.String) = \"Hello, \$name\"\n}\n"
    val block = BotResponseParser.create(project, "q").parseChunk(code(answer)) as CodeBlock
    val merger = CodeMerger(project)
    // A full merge replaces greet with the answer's version, even though the parameter type is
    // spelled differently, and keeps bye after it.
    assertEquals("class Greeter {\n    /** Greets [name]. */\n    fun greet(name: kotlin.String) = \"Hello, \$name\"\n\n    fun bye() = \"Bye\"\n}\n", merger.mergeBlock(block, user)!!.text)
    // With docsOnly, only the KDoc is copied onto the user's own greet; its parameter type and
    // body stay as they were.
    assertEquals("class Greeter {\n    /** Greets [name]. */\n    fun greet(name: String) = \"Hi \$name\"\n\n    fun bye() = \"Bye\"\n}\n", merger.mergeBlock(block, user, docsOnly = true)!!.text)
  }

  @Test
  fun `the later part of a fence split across chunks takes the language of the whole`() {
    val parser = BotResponseParser.create(project, "q")
    // This first chunk opens a Kotlin fence and stops in the middle of a block.
    parser.parseChunk(code("fun main() {\n    if (ready) {"))
    // The continuation has no language of its own, yet the block reports KOTLIN, taken from the
    // earlier part.
    assertEquals(MimeType.KOTLIN, (parser.parseChunk(code("        go()\n    }\n}", null)) as CodeBlock).language)
  }

  companion object {
    /**
     * Owns the Kotlin environment and every extension point registered below; it is disposed once,
     * after all tests.
     */
    private val disposable = Disposer.newDisposable()
    /**
     * Resolved to its real path; this is the form given to LocalFileSystem as the project's base
     * dir.
     */
    private val root = Files.createTempDirectory("proj").toRealPath()
    private val project: MockProject

    init {
      // Set before the environment is created, so the platform's system directory is a fresh
      // temporary one for this run.
      System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
      // The cast relies on the compiler environment's project being a MockProject.
      project = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES).project as MockProject
      project.setBaseDir(LocalFileSystem.getInstance().findFileByPath(root.toString()))
      project.registerService(CodeStyleManager::class.java, PlainCodeStyleManager(project))
      project.registerService(PomModel::class.java, PlainPomModel())
      // The existing registration is removed first so NameReferences takes over its key.
      project.picoContainer.unregisterComponent(KotlinReferenceProvidersService::class.java.name)
      project.registerService(KotlinReferenceProvidersService::class.java, NameReferences())
      val area = ApplicationManager.getApplication().extensionArea
      area.point(disposable, "com.intellij.treeCopyHandler", TreeCopyHandler::class.java)
      area.point(disposable, DocumentWriteAccessGuard.EP_NAME.name, DocumentWriteAccessGuard::class.java)
      // Extension points are declared against disposable. Where an instance is passed, it becomes
      // the extension, here the JVM code parser and the indexed lookup services.
      area.point(disposable, "com.android.sml.codeBlockParser", CodeBlockParser::class.java, JvmCodeBlockParser())
      area.point(disposable, "com.android.sml.androidPluginServices", AndroidPluginServices::class.java, IndexedServices())
      area.point(disposable, MetricsReporter.EP_NAME.name, MetricsReporter::class.java)
      // The model provider is a dynamic proxy: getId returns "test", metricsReporter returns a
      // second proxy whose every method returns null, and every other method returns null.
      area.point(disposable, ModelProvider.EP_NAME.name, ModelProvider::class.java, Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ModelProvider::class.java)) { _, m, _ ->
        when (m.name) { "getId" -> "test"; "metricsReporter" -> Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MetricsReporter::class.java)) { _, _, _ -> null }; else -> null }
      } as ModelProvider)
    }

    @JvmStatic @AfterAll fun dispose() = Disposer.dispose(disposable)
  }
}
