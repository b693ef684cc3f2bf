/*
 * Reads the Kotlin and Java sources of the three source trees, relative to the working directory,
 * and checks two things: every literal key passed to one of five message bundles exists in that
 * bundle, and every quoted /icons/ path is a class-path resource.
 */
package com.android.studio.ml

import com.android.studio.ml.backends.RemoteProviderBundle
import com.android.studio.ml.backends.local.LocalProviderBundle
import com.google.tools.intellij.aiplugin.SmlIjBundle
import icons.SmlIcons
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class BundlesTest {
  /**
   * The range gives ../001_com, ../002_com and ../003_com.
   */
  private val sources = (1..3).flatMap { part ->
    File("../00${part}_com/src/main/java").walk().filter { it.extension == "kt" || it.extension == "java" }.map { it.readText() }.toList()
  }

  @Test
  fun `every message key the code asks for is in its bundle`() {
    val bundles = listOf(SmlBundle, StudioGeminiBundle, SmlIjBundle, RemoteProviderBundle, LocalProviderBundle)
    val missing = mutableListOf<String>()
    var count = 0
    for (text in sources) for (bundle in bundles) {
      val name = bundle.javaClass.simpleName
      // A file is searched for a bundle's keys only when it names that bundle's class.
      if (!text.contains(name)) continue
      // Unqualified message(...) calls count where the file imports the bundle's message function.
      val bare = if (Regex("""import [\w.]+\.$name\.message\b""").containsMatchIn(text)) """|(?<![\w.])message""" else ""
      // E.g. SmlBundle.message("a.b" captures a.b, and in a file that names the bundle,
      // wrapText("c" captures c.
      val call = Regex("""(?:\b$name\.(?:message|getMessage)$bare|\bwrapText)\(\s*"([^"]+)"""")
      for (key in call.findAll(text).map { it.groupValues[1] }) {
        count++
        if (!bundle.resourceBundle.containsKey(key)) missing += "$name: $key"
      }
    }
    // Guards against a pattern that finds almost nothing, which would also leave missing empty.
    assertTrue(count > 200, "keys found: $count")
    assertEquals(emptyList<String>(), missing)
  }

  @Test
  fun `every icon path the code names is a resource`() {
    val paths = sources.flatMap { Regex(""""(/icons/[^"]+)"""").findAll(it).map { m -> m.groupValues[1] }.toList() }
    assertTrue(paths.isNotEmpty())
    assertEquals(emptyList<String>(), paths.filter { javaClass.getResource(it) == null })
    // Also loads one icon and expects it to be 13 pixels wide.
    assertEquals(13, SmlIcons.BotToolWindow.iconWidth)
  }
}
