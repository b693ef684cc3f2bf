/*
 * Tests validation, saving and loading of prompt templates on a mock application and project whose
 * services and extension points are registered in the initializer. Saving splits templates by
 * scheme into an application-level store and a project-level store, loading merges them back, and
 * a recording MetricsReporter captures what the save reports. Each test instance deletes both
 * saved XML files first, so the stores start empty.
 */
package com.android.studio.ml.templates

import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ReadyProvider
import com.android.studio.ml.doNothingProxy
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.PromptLibraryEvent
import com.android.studio.ml.templates.PromptTemplateScheme.IDE
import com.android.studio.ml.templates.PromptTemplateScheme.Project
import com.android.studio.ml.templates.PromptTemplatesManager.AppPromptPromptTemplatesManager
import com.android.studio.ml.templates.PromptTemplatesManager.ProjectPromptPromptTemplatesManager
import com.intellij.core.CoreApplicationEnvironment
import com.intellij.mock.MockApplication
import com.intellij.mock.MockProject
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.util.Disposer
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PromptTemplatesManagerTest {
  private val events = mutableListOf<Any>()
  /**
   * A dynamic proxy for MetricsReporter that appends the first argument of every call to events,
   * so reported events can be compared exactly.
   */
  private val reporter = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MetricsReporter::class.java)) { _, _, args -> events += args[0] } as MetricsReporter
  private val provider = ReadyProvider(doNothingProxy(), reporter)
  private val project = MockProject(null, Disposer.newDisposable())
  /**
   * Property initializers and init blocks run in declaration order, so the manager is constructed
   * before the init block below registers the application and services.
   */
  private val manager = PromptTemplatesManager(project)

  init {
    // Deletes template files that earlier runs left in the config options folder, so they cannot
    // seed the stores.
    for (file in listOf("app.prompts.xml", "project.prompts.xml")) Files.deleteIfExists(Path.of(PathManager.getConfigPath(), "options", file))
    val disposable = Disposer.newDisposable()
    val application = MockApplication(disposable)
    ApplicationManager.setApplication(application, disposable)
    // The proxy returns false from any call, so code that reads StudioBotFlags sees every flag
    // off.
    application.registerService(StudioBotFlags::class.java, Proxy.newProxyInstance(javaClass.classLoader, arrayOf(StudioBotFlags::class.java)) { _, _, _ -> false } as StudioBotFlags)
    CoreApplicationEnvironment.registerExtensionPoint(application.extensionArea, ModelProvider.EP_NAME.name, ModelProvider::class.java)
    ModelProvider.EP_NAME.point.registerExtension(provider, disposable)
    CoreApplicationEnvironment.registerExtensionPoint(application.extensionArea, MetricsReporter.EP_NAME.name, MetricsReporter::class.java)
    application.registerService(AppPromptPromptTemplatesManager::class.java, AppPromptPromptTemplatesManager())
    // The two stores are registered as services, the app store on the application and the project
    // store on the project, matching the two schemes.
    project.registerService(ProjectPromptPromptTemplatesManager::class.java, ProjectPromptPromptTemplatesManager(project))
  }

  @Test
  fun `a template without a name or with a taken one is rejected, a valid one is saved and read back from the stores`() {
    val explain = PromptTemplate("Explain", "Explain \$SELECTION", enabled = true)
    val review = PromptTemplate("Review", "Review \$CURRENT_FILE", showInSlashCommands = true)
    // Each rejected entry is a triple whose third element is the error. An empty name gives
    // EmptyName, and "Explain" collides with the existing template passed as the second argument,
    // giving DuplicateName.
    val rejected = manager.validate(listOf(PromptTemplate("", "Fix it"), PromptTemplate("Explain", "Explain again")), listOf(explain), IDE)
    assertEquals(listOf(ValidationError.EmptyName, ValidationError.DuplicateName), rejected.map { it.third })
    // With no existing templates, one valid template produces no errors.
    assertEquals(emptyList<Any>(), manager.validate(listOf(explain), scheme = IDE))

    // explain is saved under the IDE scheme and review under the Project scheme.
    manager.saveState(Templates().apply { add(IDE, explain); add(Project, review) })
    assertEquals(listOf(explain), AppPromptPromptTemplatesManager().state.prompts)
    // New store instances each see only the template of their own scheme.
    assertEquals(listOf(review), ProjectPromptPromptTemplatesManager(project).state.prompts)
    // The effective list puts IDE templates first and project ones after them.
    assertEquals(listOf(explain, review), manager.loadState().getEffectivePrompts(forPopup = false))
    // A single save reports exactly one PromptLibraryUpdate event, carrying 2 for this
    // two-template state.
    assertEquals(listOf<Any>(PromptLibraryEvent.PromptLibraryUpdate(2)), events)
  }

  @Test
  fun `project templates replace IDE ones of the same name in place, and names over 200 characters are too long`() {
    val templates = Templates().apply {
      add(IDE, PromptTemplate("A", "ide", enabled = true))
      add(IDE, PromptTemplate("B", "ide", enabled = true))
      add(Project, PromptTemplate("A", "project", enabled = false))
    }
    // Outside the popup, project "A" takes IDE "A"'s place at index 0 even though it is disabled,
    // and "B" keeps its slot.
    assertEquals(listOf("A" to "project", "B" to "ide"), templates.getEffectivePrompts(forPopup = false).map { it.name to it.text })
    // For the popup the disabled project "A" is not used, and the enabled IDE "A" shows instead.
    assertEquals(listOf("A" to "ide", "B" to "ide"), templates.getEffectivePrompts(forPopup = true).map { it.name to it.text })

    val errors = manager.validate(listOf(PromptTemplate("n".repeat(200), "x"), PromptTemplate("n".repeat(201), "x")), scheme = IDE)
    // A 200-character name passes and a 201-character name fails, so the limit includes 200.
    assertEquals(listOf("n".repeat(201) to ValidationError.NameTooLong), errors.map { it.first.name to it.third })
  }
}
