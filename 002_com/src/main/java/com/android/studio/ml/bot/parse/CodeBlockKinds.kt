package com.android.studio.ml.bot.parse

import com.android.studio.ml.AndroidPluginServices
import com.intellij.openapi.project.Project

/** A Gradle build script, in Groovy or Kotlin. */
fun MimeType?.isGradle() = this != null && normalize().let { it == MimeType.GRADLE || it == MimeType.GRADLE_KTS }

/** The block holds a test: a method annotated `@Test`. */
val CodeBlock.isTest get() = Regex("""@(?:org\.junit\.(?:jupiter\.api\.)?)?Test\b""").containsMatchIn(text)

/** A test that runs on a device: it uses the Android test libraries. */
val CodeBlock.isInstrumentationTest get() = isTest && listOf("androidx.test", "AndroidJUnit4", "Espresso", "createAndroidComposeRule").any { it in text }

/** The [dependencies] that no module of the project has yet. */
fun getMissingDependencies(project: Project, dependencies: List<DependencyInfo>): List<DependencyInfo> {
  val services = AndroidPluginServices.current() ?: return emptyList()
  val modules = services.getContentModules(project)
  return dependencies.filter { dependency -> modules.all { services.getCompatibleDependencies(it, listOf(dependency)).isNotEmpty() } }
}
