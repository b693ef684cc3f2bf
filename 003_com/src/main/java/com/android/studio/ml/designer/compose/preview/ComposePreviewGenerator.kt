package com.android.studio.ml.designer.compose.preview

import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import org.jetbrains.kotlin.psi.KtNamedFunction

/** A composable [function] to generate a preview for. */
data class TargetComposable(val composableName: String, val function: KtNamedFunction)

/** Generates Compose previews for chosen composables. */
interface ComposePreviewGenerator {
  fun canGeneratePreviews(project: Project): Boolean

  fun generatePreviews(dataContext: DataContext, targetComposables: List<TargetComposable>)
}

/** An action generating previews with [generator] for composables of its file, shown while its flag is on. */
abstract class GenerateComposePreviewBaseAction(text: String, private val generator: ComposePreviewGenerator) : AnAiAction(text) {
  abstract fun getTargetComposableFunctions(e: AnActionEvent): List<TargetComposable>

  abstract fun isActionFlagEnabled(): Boolean

  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  /** Once the assistant is available, the generator must also be ready for the project. */
  override fun isEnabledAndVisible(e: AnActionEvent) = isActionFlagEnabled() && super.isEnabledAndVisible(e) &&
    (!StudioBot.getInstance().isAvailable || generator.canGeneratePreviews(e.project!!))

  protected fun generateComposePreviews(e: AnActionEvent, targetComposables: List<TargetComposable>) =
    generator.generatePreviews(e.dataContext, targetComposables)
}
