/*
 * Checks how .aiexclude files decide whether a file may be shared. AiExcludeServiceImpl, backed by
 * AiExcludeIndex, gives an exclusion status for real files on disk. PathPatternMatcher matches one
 * pattern against one path, and ExcludeFileParser turns a file's text into rules. The first test
 * builds a bare Kotlin core environment and registers the index by hand, so the service reads
 * rules both from the project folder and from the VCS root above it.
 */
package com.android.studio.ml.aiexclude

import com.android.studio.ml.api.AiExcludeServiceImpl
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.AiExcludeService.ExclusionStatus
import com.intellij.core.CoreApplicationEnvironment
import com.intellij.mock.MockDumbService
import com.intellij.mock.MockProject
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.StandardFileSystems
import com.intellij.util.indexing.FileBasedIndexExtension
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AiExcludeTest {
  @Test
  fun `aiexclude files of the project and of its VCS root decide, the nearest first`() {
    // Set before createForProduction, so the environment gets a fresh temp directory as its system
    // path.
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    val disposable = Disposer.newDisposable()
    try {
      val env = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES)
      // Maps the aiexclude extension to plain text, so .aiexclude files have a known file type.
      env.projectEnvironment.environment.registerFileType(PlainTextFileType.INSTANCE, "aiexclude")
      val area = ApplicationManager.getApplication().extensionArea
      CoreApplicationEnvironment.registerExtensionPoint(area, FileBasedIndexExtension.EXTENSION_POINT_NAME, FileBasedIndexExtension::class.java)
      // The registration is tied to the disposable, so it ends when the finally block disposes it.
      area.getExtensionPoint(FileBasedIndexExtension.EXTENSION_POINT_NAME).registerExtension(AiExcludeIndex(), disposable)
      // toRealPath gives the canonical form of the path, so the "$root/..." strings below name the
      // same files the local file system finds.
      val root = Files.createTempDirectory("repo").toRealPath()
      // An empty .git folder marks root as a VCS root. Deleting it later puts the root's
      // .aiexclude outside both the project and VCS.
      root.resolve(".git").createDirectories()
      // The root rule *.key reaches app/src/a.key two levels down.
      root.resolve(".aiexclude").writeText("# outside the project, under its VCS root\n*.key\n")
      // The app rules exclude the build folder and re-allow public.key with "!". The escaped "\!"
      // matches a file literally named !literal.txt instead of negating.
      root.resolve("app/.aiexclude").apply { parent.createDirectories() }.writeText("build/\n!public.key\n\\!literal.txt\n")
      for (f in listOf("src/a.key", "src/public.key", "src/Main.kt", "build/Out.kt", "!literal.txt")) {
        root.resolve("app/$f").apply { parent.createDirectories() }.writeText("x")
      }
      // The base path is app, one level below the VCS root, so the root .aiexclude lies outside
      // the project but inside VCS.
      val project = object : MockProject(null, disposable) { override fun getBasePath() = "$root/app" }
      project.registerService(DumbService::class.java, MockDumbService(project))
      project.registerService(AiExcludeService::class.java, AiExcludeServiceImpl(project))
      val service = AiExcludeService.getInstance(project)
      // Files are looked up through the local file system; "!!" fails the test at once if one is
      // not found.
      val status = { f: String -> service.getExclusionStatus(StandardFileSystems.local().findFileByPath("$root/$f")!!) }
      assertEquals(ExclusionStatus.EXCLUDED_BY_AIEXCLUDE, status("app/src/a.key"))
      assertEquals(ExclusionStatus.ALLOWED, status("app/src/public.key"))
      assertEquals(ExclusionStatus.ALLOWED, status("app/src/Main.kt"))
      assertEquals(ExclusionStatus.EXCLUDED_BY_AIEXCLUDE, status("app/build/Out.kt"))
      assertEquals(ExclusionStatus.EXCLUDED_BY_AIEXCLUDE, status("app/!literal.txt"))
      assertEquals(ExclusionStatus.ALLOWED, status(".aiexclude"))
      Files.delete(root.resolve(".git"))
      // Without .git, the same file is neither in the project nor under a VCS root.
      assertEquals(ExclusionStatus.NOT_IN_PROJECT_OR_VCS, status(".aiexclude"))
    } finally {
      Disposer.dispose(disposable)
    }
  }

  @Test
  fun `star stays in one folder, double star crosses folders, a leading slash anchors, a folder pattern covers its contents`() {
    // Matches the pattern as if it were written in a .aiexclude located at /r, against the path
    // /r/path.
    fun m(pattern: String, path: String) = PathPatternMatcher.matches("/r/$path", ExcludePattern("/r", pattern, false))
    assertTrue(m("*.key", "a/b.key") && m("a/*", "a/x") && m("a/**/b", "a/b") && m("a/**/b", "a/x/y/b") && m("**/b", "x/b"))
    // A dot is literal, not a wildcard. A pattern with an inner slash is anchored to /r, so a/b
    // misses x/a/b.
    assertFalse(m("*.key", "a/b.keys") || m("a/*.kt", "a/x/y.kt") || m("a.txt", "aXtxt") || m("a/b", "x/a/b"))
    // A leading slash anchors to /r. A folder pattern, with or without a trailing slash, matches
    // at any depth and covers everything below it.
    assertTrue(m("/foo", "foo") && m("build/", "x/build/y") && m("build", "build/y"))
    // Segments must match whole, so build/ misses builds. A path under /rr is not under /r, even
    // though its string starts with /r.
    assertFalse(m("/foo", "a/foo") || m("build/", "x/builds/y") || PathPatternMatcher.matches("/rr/x", ExcludePattern("/r", "*", false)))
    // Characters special in regular expressions ($, parentheses, +) are literal, while [ch] still
    // works as a character class.
    assertTrue(m("Outer\$Inner.kt", "a/Outer\$Inner.kt") && m("f(1).txt", "f(1).txt") && m("*.[ch]", "x.c") && !m("a+b.txt", "aab.txt"))
  }

  @Test
  fun `comments and blank lines are skipped, and a file without rules excludes everything`() {
    // Lines are trimmed, blank lines and comments (indented ones too) are dropped, and escapes
    // such as \#y are kept as written.
    assertEquals(listOf("build/", "!x", "\\#y"), ExcludeFileParser.parseExcludeRules("# c\n\n  build/ \n  # indented\n!x\n\\#y"))
    // A file with no rules left after parsing yields a single * rule, so it excludes everything.
    assertEquals(listOf("*"), ExcludeFileParser.parseExcludeRules(""))
    assertEquals(listOf("*"), ExcludeFileParser.parseExcludeRules("# only a comment\n"))
  }
}
