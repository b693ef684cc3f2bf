/*
 * Exercises the settings page with the plug-in's descriptor loaded. Each test instance first
 * deletes saved provider and settings files, then creates the project, host, page and Swing
 * component in field order. Tests find controls by walking the component tree and matching button
 * text. They then drive reset, isModified and apply as the settings dialog would, covering the
 * context-sharing choice, the account label after sign-in, and adding, validating and removing a
 * local model provider.
 */
package com.android.studio.ml.bot.configuration

import com.android.sml.host.Host
import com.android.sml.host.Plugin
import com.android.sml.host.onEdt
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.backends.local.LocalModelProvider
import com.android.studio.ml.templates.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.templates.modelproviders.data.ProviderData
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.intellij.mock.MockProject
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.service
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.components.JBLabel
import java.awt.Container
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.AbstractButton
import javax.swing.JComponent
import javax.swing.JTextField
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The assistant's settings page with the plug-in's descriptor loaded by the host. */
class StudioBotConfigurableTest {
  private val disposable = Disposer.newDisposable()
  /**
   * The deletions run when the test instance is built, before the project and services below are
   * created, so each test starts without saved providers or settings.
   */
  private val noSavedList = listOf("ai.providers.xml", "ai.settings.xml", "ai.project.settings.xml").map { Files.deleteIfExists(Path.of(PathManager.getConfigPath(), "options", it)) }
  private val project = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES).project as MockProject
  private val host = Host(project, LocalFileSystem.getInstance(), disposable).also { Plugin(it).load("META-INF/plugin.xml") }
  private val app = service<StudioBotAppSettings>()
  private val page = StudioBotConfigurable(project)
  private val component = page.createComponent()

  @AfterEach
  fun tearDown() = Disposer.dispose(disposable)

  /**
   * Depth-first and parent before descendants; only JComponent children are followed, so the
   * subtree of any other kind of container is skipped.
   */
  private fun all(c: Container): List<JComponent> = c.components.filterIsInstance<JComponent>().flatMap { listOf(it) + all(it) }
  /**
   * Takes the first button with exactly this text and throws NoSuchElementException if there is
   * none.
   */
  private fun button(text: String) = all(component).filterIsInstance<AbstractButton>().first { it.text == text }

  @Test
  fun `the context sharing choice is applied and reset`() {
    app.contextSharingMode = ContextSharingMode.AlwaysShare
    page.reset()
    val never = button(SmlBundle.message("sml.studiobot.settings.codeSharing.simplified.neverShare.title.html"))
    val share = button(SmlBundle.message("sml.studiobot.settings.codeSharing.simplified.allowSharing.title.html"))
    val dontAsk = button(SmlBundle.message("sml.studiobot.settings.codeSharing.simplified.allowSharing.dontAskAgain.html"))
    // AlwaysShare shows as the allow-sharing choice with "don't ask again" ticked.
    assertTrue(share.isSelected && dontAsk.isSelected)
    assertFalse(page.isModified)

    never.isSelected = true
    // Selecting the never-share button alone makes the page differ from the stored mode.
    assertTrue(page.isModified)
    page.apply()
    assertEquals(ContextSharingMode.NeverShare, app.contextSharingMode)

    app.contextSharingMode = ContextSharingMode.AskPerProject
    page.reset()
    // AskPerProject shows as allow-sharing without "don't ask again".
    assertTrue(share.isSelected && !never.isSelected && !dontAsk.isSelected)
    assertFalse(page.isModified)
  }

  @Test
  fun `the account panel shows the account the user signs in with`() = runBlocking {
    val account = all(component).filterIsInstance<UserAccountPanel>().single()
    // The text is read on the EDT, and the account panel must hold exactly one label.
    val label = { onEdt { all(account).filterIsInstance<JBLabel>().single().text } }
    assertEquals("Not signed in", label())
    Authenticator.current().logIn()
    // The label may change after logIn returns, so it is polled every 10 ms; withTimeout fails the
    // test after 5 seconds.
    withTimeout(5000) { while (label() != "Using user@localhost") delay(10) }
  }

  @Test
  fun `a local provider is saved only with a port of its own, then serves as the active model provider until removed, and its details go with it`() {
    val local = ModelProvider.EP_NAME.extensionList.filterIsInstance<LocalModelProvider>().single()
    page.reset()
    // Until a provider is applied, the local provider is not Ready.
    assertFalse(local.state is ModelProvider.State.Ready)
    button("Add local provider").doClick()
    // A field counts as visible only if it and every ancestor up the parent chain are visible.
    fun visibleFields() = all(component).filterIsInstance<JTextField>().filter { f -> generateSequence<Container>(f) { it.parent }.all { it.isVisible } }
    // The first two visible fields in tree order are the new row's name and port.
    val (name, port) = visibleFields()
    name.text = "Ollama"
    // A new local provider's port is pre-filled with 11434.
    assertEquals("11434", port.text)
    port.text = ""
    // An empty port is rejected with a message that names the provider.
    assertEquals("Ollama: enter a port.", assertThrows(ConfigurationException::class.java) { page.apply() }.message)
    port.text = "0"
    // Port 0 is rejected as well.
    assertThrows(ConfigurationException::class.java) { page.apply() }
    port.text = "1234"
    page.apply()
    // Applying saves exactly one provider entry, holding the typed port.
    val saved = ModelDataStateManager.getInstance().loadState().single()
    assertEquals(ProviderType.LOCAL, saved.providerType)
    assertEquals(ProviderData.LocalProviderData("1234"), saved.providerData)
    assertTrue(local.state is ModelProvider.State.Ready)
    assertSame(local, ModelProvider.activeModelProvider())
    assertFalse(page.isModified)
    button("Remove").doClick()
    // Remove hides the row's fields, and applying after that makes the default provider active
    // again.
    assertEquals(emptyList<JTextField>(), visibleFields())
    page.apply()
    assertSame(ModelProvider.defaultModelProvider(), ModelProvider.activeModelProvider())
  }
}
