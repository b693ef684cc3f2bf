// Stand-in for the host's run configuration producers: the context that a run is asked for (the element at the editor's caret, or a file or
// folder, and its module), the producers registered on the runConfigurationProducer point that make a configuration of it, and the
// context's Run, which runs the project's configuration for the context or the one a producer makes, added to the run manager.
package com.intellij.execution.actions

import com.intellij.execution.Location
import com.intellij.execution.ProgramRunnerUtil
import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager

class ConfigurationContext(val location: Location<*>?, val module: Module?, val dataContext: DataContext, val project: Project) {
  companion object {
    /** The context of the data context's file: its folder, or the element at the editor's caret, else the file. */
    @JvmStatic fun getFromContext(dataContext: DataContext): ConfigurationContext {
      val project = CommonDataKeys.PROJECT.getData(dataContext)!!
      val file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext)
      val offset = CommonDataKeys.EDITOR.getData(dataContext)?.takeIf { it.virtualFile == file }?.caretModel?.offset
      val element = file?.let {
        runReadAction {
          val psi = PsiManager.getInstance(project)
          if (it.isDirectory) psi.findDirectory(it) else psi.findFile(it)?.let { f -> offset?.let(f::findElementAt) ?: f }
        }
      }
      return ConfigurationContext(element?.let { Location(it) }, file?.let { ModuleUtilCore.findModuleForFile(it, project) }, dataContext, project)
    }
  }
}

/** A configuration that a producer made for a context, with the element it was made for. */
class ConfigurationFromContext(val configurationSettings: RunnerAndConfigurationSettings, val sourceElement: PsiElement) {
  val configuration: RunConfiguration get() = configurationSettings.configuration
}

abstract class LazyRunConfigurationProducer<T : RunConfiguration> {
  abstract fun getConfigurationFactory(): ConfigurationFactory

  protected abstract fun setupConfigurationFromContext(configuration: T, context: ConfigurationContext, sourceElement: Ref<PsiElement>): Boolean

  abstract fun isConfigurationFromContext(configuration: T, context: ConfigurationContext): Boolean

  /** Whether [self] should be run rather than [other], made by another producer for the same context. */
  open fun shouldReplace(self: ConfigurationFromContext, other: ConfigurationFromContext) = false

  /** Runs [startRunnable] when the configuration made for [context] is first run. */
  open fun onFirstRun(configuration: ConfigurationFromContext, context: ConfigurationContext, startRunnable: Runnable) = startRunnable.run()

  /** A new configuration of the producer's factory, set up for the context; null when the producer makes none for it. */
  fun createConfigurationFromContext(context: ConfigurationContext): ConfigurationFromContext? {
    val source = Ref(context.location?.psiElement ?: return null)
    val settings = RunManager.getInstance(context.project).createConfiguration("", getConfigurationFactory())
    @Suppress("UNCHECKED_CAST")
    return if (setupConfigurationFromContext(settings.configuration as T, context, source)) ConfigurationFromContext(settings, source.get()) else null
  }

  /** The project's configuration of the producer's type that runs the context, if there is one. */
  @Suppress("UNCHECKED_CAST")
  fun findExistingConfiguration(context: ConfigurationContext) = RunManager.getInstance(context.project).allSettings.firstOrNull {
    it.configuration.factory?.type === getConfigurationFactory().type && isConfigurationFromContext(it.configuration as T, context)
  }

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<LazyRunConfigurationProducer<*>>("com.intellij.runConfigurationProducer")
  }
}

/** Run in the editor's popup menu: runs the configuration for the context (the caret's element, else its file), named in the menu; off when no producer has one. */
class RunContextAction : AnAction("Run") {
  /**
   * The project's configuration for the context (with no producer: it has run before), else the producers' new one (a producer's that
   * should replace the others' wins).
   */
  private fun find(context: ConfigurationContext): Pair<LazyRunConfigurationProducer<*>?, ConfigurationFromContext>? {
    val element = context.location?.psiElement ?: return null
    val producers = LazyRunConfigurationProducer.EP_NAME.extensionList
    producers.firstNotNullOfOrNull { it.findExistingConfiguration(context) }?.let { return null to ConfigurationFromContext(it, element) }
    val made = producers.mapNotNull { p -> p.createConfigurationFromContext(context)?.let { p to it } }
    return made.firstOrNull { (p, c) -> made.all { it.second === c || p.shouldReplace(c, it.second) } } ?: made.firstOrNull()
  }

  /** What runs the context's element, else, as the IDE's editor tab menu gives it, the element's file; with the context it was found for. */
  private fun findForElementOrFile(context: ConfigurationContext): Pair<ConfigurationContext, Pair<LazyRunConfigurationProducer<*>?, ConfigurationFromContext>>? {
    find(context)?.let { return context to it }
    val file = context.location?.psiElement?.containingFile?.takeIf { it != context.location.psiElement } ?: return null
    val fileContext = ConfigurationContext(Location(file), context.module, context.dataContext, context.project)
    return find(fileContext)?.let { fileContext to it }
  }

  override fun update(e: AnActionEvent) {
    val found = e.project?.let { runReadAction { findForElementOrFile(ConfigurationContext.getFromContext(e.dataContext)) } }?.second
    e.presentation.isEnabled = found != null
    e.presentation.text = found?.let { "Run '${it.second.configurationSettings.name}'" } ?: "Run"
  }

  override fun actionPerformed(e: AnActionEvent) {
    val (context, made) = runReadAction { findForElementOrFile(ConfigurationContext.getFromContext(e.dataContext)) } ?: return
    val (producer, found) = made
    val runManager = RunManager.getInstance(context.project)
    val run = Runnable {
      runManager.setSelectedConfiguration(found.configurationSettings)
      ProgramRunnerUtil.executeConfiguration(found.configurationSettings, DefaultRunExecutor.getRunExecutorInstance())
    }
    if (producer == null) return run.run()
    runManager.addConfiguration(found.configurationSettings)
    producer.onFirstRun(found, context, run)
  }
}
