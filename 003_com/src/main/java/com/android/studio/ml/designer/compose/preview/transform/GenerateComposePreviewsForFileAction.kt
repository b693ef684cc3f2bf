/*
 * An action that generates previews for the composables of the open Kotlin file. It is shown only
 * when both the assistant's flag and the Studio preview-generation flag are on. The targets come
 * from getComposableMethodsIfNoPreviewsInFile and are handed to the agent-based generator.
 */
package com.android.studio.ml.designer.compose.preview.transform

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.designer.compose.preview.GenerateComposePreviewBaseAction
import com.android.studio.ml.designer.compose.preview.TargetComposable
import com.android.studio.ml.designer.compose.preview.agents.AgentBasedComposePreviewGenerator
import com.android.studio.ml.designer.compose.preview.utils.getComposableMethodsIfNoPreviewsInFile
import com.android.tools.idea.flags.StudioFlags
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.runReadAction
import org.jetbrains.kotlin.psi.KtFile

/** Generates previews for every composable of a file that has none. */
class GenerateComposePreviewsForFileAction :
  GenerateComposePreviewBaseAction(
    StudioGeminiBundle.message("designer.action.generate.previews.for.file"),
    AgentBasedComposePreviewGenerator(),
  ) {
  override fun getTargetComposableFunctions(e: AnActionEvent): List<TargetComposable> {
    val project = e.project ?: return emptyList()
    // A file that is not Kotlin, or no file at all, yields no targets.
    val psiFile = e.getData(CommonDataKeys.PSI_FILE) as? KtFile ?: return emptyList()
    return getComposableMethodsIfNoPreviewsInFile(project, psiFile)
  }

  override fun isActionFlagEnabled(): Boolean =
    StudioBotFlags.getInstance().isComposePreviewGenerateAllPreviewsForFileEnabled() && StudioFlags.COMPOSE_PREVIEW_GENERATE_PREVIEW.get()

  override fun performAiAction(e: AnActionEvent) {
    // Finding the targets reads PSI, so it runs inside a read action; when none are found, the
    // generator is never called.
    val targets = runReadAction { getTargetComposableFunctions(e) }
    if (targets.isNotEmpty()) generateComposePreviews(e, targets)
  }
}
