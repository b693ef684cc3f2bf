package com.google.tools.aiplugin.editor.prediction

import com.intellij.core.CoreApplicationEnvironment
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.DocumentWriteAccessGuard
import com.intellij.openapi.util.Disposer
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import javax.swing.SwingUtilities

class UpdatedLineNumberProviderTest {
  @Test
  fun `line numbers follow lines inserted, deleted and edited`() {
    val disposable = Disposer.newDisposable()
    KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES)
    val guard = "com.intellij.documentWriteAccessGuard"
    // Document writes look up this extension point, so it is registered here, but only if no
    // earlier setup has done so.
    if (!ApplicationManager.getApplication().extensionArea.hasExtensionPoint(guard))
      CoreApplicationEnvironment.registerApplicationDynamicExtensionPoint(guard, DocumentWriteAccessGuard::class.java)
    fun mapped(edit: DocumentImpl.() -> Unit): List<Int?> {
      val document = DocumentImpl("l0\nl1\nl2\nl3\n", false, true)
      val provider = UpdatedLineNumberProvider(document, disposable)
      ApplicationManager.getApplication().runWriteAction { document.edit() }
      return (0..3).map { provider.getNewLineNumber(it) }
    }
    // The cases run on the event thread, where the write actions they perform are allowed.
    SwingUtilities.invokeAndWait {
      assertEquals(listOf(0, 2, 3, 4), mapped { replaceString(3, 3, "new\n") })
      assertEquals(listOf(1, 2, 3, 4), mapped { replaceString(0, 0, "new\n") })
      assertEquals(listOf(0, null, 1, 2), mapped { deleteString(3, 6) })
      // Offsets 4 to 7 cover the end of l1 and the start of l2, so both map to null, and l3 moves
      // up one as a newline is removed.
      assertEquals(listOf(0, null, null, 2), mapped { replaceString(4, 7, "x") })
    }
    Disposer.dispose(disposable)
  }
}
