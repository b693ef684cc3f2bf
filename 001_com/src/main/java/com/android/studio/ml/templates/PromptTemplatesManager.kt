package com.android.studio.ml.templates

import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.PromptLibraryEvent
import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.project.Project
import com.intellij.util.ThreeState

/**
 * Project-level facade that merges the application-wide and per-project prompt stores, each
 * persisted through its own state component below.
 */
@Service(Service.Level.PROJECT)
class PromptTemplatesManager(val project: Project) {
  @Service(Service.Level.APP)
  @State(
    name = "PromptTemplates",
    storages = [Storage("app.prompts.xml", useSaveThreshold = ThreeState.NO)],
  )
  /**
   * Application-level store kept in app.prompts.xml. With the save threshold off, every settings
   * save writes the file.
   */
  internal class AppPromptPromptTemplatesManager :
    SimplePersistentStateComponent<TemplatesState>(initialIdeState())

  @Service(Service.Level.PROJECT)
  @State(
    name = "PromptTemplates",
    storages = [Storage("project.prompts.xml", useSaveThreshold = ThreeState.NO)],
  )
  /**
   * Same state name as the application store but a separate file, so each project has its own
   * prompt list.
   */
  internal class ProjectPromptPromptTemplatesManager(private val project: Project) :
    SimplePersistentStateComponent<TemplatesState>(initialProjectState())

  /**
   * Validates a list of prompt templates and returns a list of validation errors for each template.
   * @param toValidate A list of prompt templates to validate.
   * @param extra A list of additional prompt templates to consider for duplicate names within the
   *   same scheme.  Templates here are NOT validated.
   * @param scheme The scheme to validate the prompts against.
   * @return A list of triples, where each triple represents a validation error:
   *   - The first element is the prompt template that has the error.
   *   - The second element is the scheme to which the template belongs.
   *   - The third element is a [ValidationError], containing details about the error.
   */
  fun validate(
    toValidate: List<PromptTemplate>,
    extra: List<PromptTemplate> = emptyList(),
    scheme: PromptTemplateScheme,
  ): List<Triple<PromptTemplate, PromptTemplateScheme, ValidationError>> {
    val errors = mutableListOf<Triple<PromptTemplate, PromptTemplateScheme, ValidationError>>()

    // We need to validate the templates within each scheme individually,
    // to check for duplicate names.
    val nameCounts = (toValidate + extra).groupingBy { it.name }.eachCount()

    for (template in toValidate) {
      val currentErrors = mutableListOf<ValidationError>()
      val name = template.name
      val prompt = template.text

      // The else-if chain gives at most one name error per template, checked in this order: a
      // 201-character name that is also duplicated reports only NameTooLong. The prompt check
      // below is independent, so a template can get up to two errors.
      if (name.isBlank()) {
        currentErrors += ValidationError.EmptyName
      } else if (name.length > MAX_TEMPLATE_NAME_LENGTH) {
        currentErrors += ValidationError.NameTooLong
      } else if (nameCounts.getOrDefault(name, 1) > 1) {
        currentErrors += ValidationError.DuplicateName
      }

      if (prompt.isBlank()) {
        currentErrors += ValidationError.EmptyPrompt
      }

      currentErrors.forEach { err -> errors.add(Triple(template, scheme, err)) }
    }

    return errors
  }

  internal fun ideManager(): AppPromptPromptTemplatesManager {
    return ApplicationManager.getApplication().getService(AppPromptPromptTemplatesManager::class.java)
  }

  internal fun projectManager(): ProjectPromptPromptTemplatesManager {
    return project.getService(ProjectPromptPromptTemplatesManager::class.java)
  }

  internal fun resetStateToDefault() {
    // This also clears examplesProvided, so the next loadState adds the built-in prompts again if
    // the flag allows.
    ideManager().state.copyFrom(initialIdeState())
    projectManager().state.copyFrom(initialProjectState())
  }

  fun loadState(): Templates {
    val templates = Templates()

    @Suppress("UnstableApiUsage")
    ideManager().state.let { state ->
      addBuiltInPromptsIfNecessary(state)
      // The prompts are copied so that edits to the returned Templates do not reach the persisted
      // state until saveState.
      templates.values[PromptTemplateScheme.IDE] = state.prompts.map { it.copy() }.toMutableList()
    }

    @Suppress("UnstableApiUsage")
    projectManager().state.let { state ->
      templates.values[PromptTemplateScheme.Project] = state.prompts.map { it.copy() }.toMutableList()
    }

    return templates
  }

  fun saveState(newState: Templates) {
    // Copying detaches the stored lists from the caller's object, so later edits by the caller are
    // not persisted by accident.
    val new = newState.copy()

    ideManager().state.apply { prompts = new.values[PromptTemplateScheme.IDE] ?: mutableListOf() }

    projectManager().state.apply {
      prompts = new.values[PromptTemplateScheme.Project] ?: mutableListOf()
    }

    // This forces the settings to be written now rather than at the next periodic save.
    ApplicationManager.getApplication().saveSettings()

    MetricsReporter.getInstance()
      .logPromptLibraryEvent(PromptLibraryEvent.PromptLibraryUpdate(new.count()))
  }

  fun getStateModificationCount(): Long {
    // The sum is used only as a change indicator. An edit to either store increases it.
    return ideManager().stateModificationCount + projectManager().stateModificationCount
  }

  internal class TemplatesState : BaseState() {
    var prompts by list<PromptTemplate>()
    var examplesProvided by property(false)
  }

  @Suppress("UnstableApiUsage")
  companion object {
    @JvmStatic
    fun getInstance(project: Project): PromptTemplatesManager =
      project.getService(PromptTemplatesManager::class.java)

    /**
     * initialIdeState() and initialProjectState() are used to set the initial state
     * of each of the two prompt template schemes.
     */
    private fun initialIdeState(): TemplatesState {
      return TemplatesState()
    }

    private fun initialProjectState(): TemplatesState {
      return TemplatesState()
    }

    /**
     * Used to populate the state with default example prompts if this is the first time
     * the plugin has been run.
     */
    private fun addBuiltInPromptsIfNecessary(state: TemplatesState) {
      // When the flag is off, examplesProvided stays false, so the examples are added on the first
      // load after the flag is turned on.
      if (!state.examplesProvided && StudioBotFlags.usePromptLibraryBuiltInPrompts()) {
        // The examples are appended after any prompts that already exist.
        state.prompts.addAll(builtInPrompts)
        // Set the flag so that we don't add these again, even if the user deletes
        // them later.
        state.examplesProvided = true
      }
    }

    /**
     * Example prompt templates added to the IDE scheme on first use.
     */
    internal val builtInPrompts = listOf(
      PromptTemplate(
        name = "Analyze performance bottlenecks",
        text = """
        This file below contains code that is exhibiting performance issues (e.g., slow execution, high CPU usage, memory leaks). Analyze the code to identify the specific performance bottlenecks. Suggest and implement optimizations to address these bottlenecks. Include comments explaining the changes and their expected impact on performance. If applicable, add logging or other performance metrics to measure the improvements.
        
        ${'$'}CURRENT_FILE

        """.trimIndent(),
        enabled = true,
      ),
      PromptTemplate(
        name = "Generate CRUD form",
        text = """
        You are a wizard designed to help create a CRUD form using Kotlin and Compose.
        
        Please start by asking me for a list of fields that I would like to include in my UI.
        
        Once I have replied, please generate a Kotlin data class with those fields, and corresponding Compose code to display that form. Additionally, please include a repository class for persisting this data to disk with appropriate placeholder methods for the developer to extend.
        """.trimIndent(),
        enabled = true,
      ),
      PromptTemplate(
        name = "Suggest missing permissions",
        text = """
        Please analyze the following file and let me know what Android system permissions it is likely to need, and which of those are missing.

        Please be succinct in your output.

        Use the following format for each permission identified in this file:
        
        Permission analysis...
        * {PERMISSION NAME}
        Why: (REASON WHY PERMISSION MAY BE REQUIRED)
        
        Summary of missing permissions...
        * {PERMISSION NAME}
        * ...
        
        Additional comments...
        {ADDITIONAL OBSERVATIONS}

        ${'$'}CURRENT_FILE
        """.trimIndent(),
        enabled = true,
      ),
    )

  }
}
