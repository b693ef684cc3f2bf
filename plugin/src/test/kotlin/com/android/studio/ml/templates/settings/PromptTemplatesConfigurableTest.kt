/*
 * Exercises the prompt library settings page through its Swing components. The test builds a
 * core-environment project, loads the plug-in descriptor into a Host, creates and resets the page,
 * clicks Add, edits the fields and calls apply. After each apply the stored state is read back
 * through PromptTemplatesManager. Everything hangs on one disposable per test instance, which is
 * disposed after each test.
 */
package com.android.studio.ml.templates.settings

import com.android.sml.host.Host
import com.android.sml.host.Plugin
import com.android.sml.host.onEdt
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.templates.PromptTemplateScheme
import com.android.studio.ml.templates.PromptTemplatesManager
import com.intellij.mock.MockProject
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import java.awt.Component
import java.awt.Container
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.AbstractButton
import javax.swing.JTextArea
import javax.swing.JTextField
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

/** The prompt library settings page with the plug-in's descriptor loaded by the host. */
class PromptTemplatesConfigurableTest {
  private val disposable = Disposer.newDisposable()
  /**
   * Runs before the project is created, because initializers run in declaration order, and clears
   * both saved template files so nothing saved by an earlier run gets loaded.
   */
  private val noSavedTemplates = listOf("app.prompts.xml", "project.prompts.xml").forEach { Files.deleteIfExists(Path.of(PathManager.getConfigPath(), "options", it)) }
  private val project = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES).project as MockProject
  private val host = Host(project, LocalFileSystem.getInstance(), disposable).also { Plugin(it).load("META-INF/plugin.xml") }

  @AfterEach
  fun tearDown() = Disposer.dispose(disposable)

  /**
   * Lists a component and all its descendants depth first, the component itself first; the tests
   * use it to find controls by type.
   */
  private fun Component.tree(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.tree() } ?: emptyList())

  @Test
  fun `a new prompt is saved with a name, and rejected on apply without one`() = onEdt {
    // Reads IDE-scheme templates as name/text pairs. Comparing against before makes any templates
    // that already exist irrelevant.
    val saved = { PromptTemplatesManager.getInstance(project).loadState().getTemplates(PromptTemplateScheme.IDE).map { it.name to it.text } }
    val before = saved()
    val page = PromptTemplatesConfigurable(project)
    val component = page.createComponent()!!
    // reset loads the current settings into the newly created component before the Add click.
    page.reset()
    // Exactly one button must carry the Add tooltip, or single throws.
    component.tree().filterIsInstance<AbstractButton>().single { it.toolTipText == "Add" }.doClick()
    // The first text field in component order is taken as the name field; a newly added entry
    // starts as "Unnamed".
    val name = component.tree().filterIsInstance<JTextField>().first()
    assertEquals("Unnamed", name.text)
    // single requires exactly one editable text area, the prompt body; every other text area must
    // be read-only.
    component.tree().filterIsInstance<JTextArea>().single { it.isEditable }.text = "Explain \$SELECTION"
    name.text = ""
    // Applying with an empty name throws a ConfigurationException with the bundle's empty-name
    // message.
    assertEquals(SmlBundle.message("sml.studiobot.settings.prompt.templates.error.empty.name"), assertThrows(ConfigurationException::class.java) { page.apply() }.message)
    // The failed apply leaves the stored templates unchanged.
    assertEquals(before, saved())

    name.text = "Explain"
    page.apply()
    // Once a name is set, the same edit applies and appends exactly one IDE template to what was
    // there before.
    assertEquals(before + ("Explain" to "Explain \$SELECTION"), saved())
  }
}
