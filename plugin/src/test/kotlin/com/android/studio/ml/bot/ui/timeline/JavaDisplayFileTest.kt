/*
 * Loads the plug-in descriptor into a Host over a mock project and builds a Java CodeBlock. It
 * asks the DisplayFileProvider registered for the Java MIME type for the block's display file. The
 * file must be in the Java language with the block's code as its text, unchanged.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.sml.host.Host
import com.android.sml.host.Plugin
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.parse.CodeBlock
import com.android.tools.idea.studiobot.MimeType
import com.intellij.lang.java.JavaLanguage
import com.intellij.mock.MockProject
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class JavaDisplayFileTest {
  @Test
  fun `a Java code block of an answer becomes the Java file that the timeline draws`() {
    // Parent of the project and host, disposed in finally so both are released even when the
    // assert fails.
    val disposable = Disposer.newDisposable()
    try {
      val project = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES).project as MockProject
      Host(project, LocalFileSystem.getInstance(), disposable).also { Plugin(it).load("META-INF/plugin.xml") }
      val code = "class A { int a() { return 1; } }"
      // The code goes in as both string arguments, so the text check holds whichever one the
      // provider draws.
      val block = CodeBlock(SmlMetadata.NONE, code, code, MimeType.JAVA, emptyList(), emptyList(), emptyList(), emptyMap(), emptyList())
      val file = DisplayFileProvider.getInstance(MimeType.JAVA).getDisplayFile(project, block)
      // Comparing pairs checks language and text in one assert and shows both on failure.
      assertEquals(JavaLanguage.INSTANCE to code, file.language to file.text)
    } finally {
      Disposer.dispose(disposable)
    }
  }
}
