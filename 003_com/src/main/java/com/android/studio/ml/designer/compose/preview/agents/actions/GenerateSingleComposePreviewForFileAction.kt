/*
 * Lets the user pick one composable in the current Kotlin file and generates a Compose preview for
 * it with the agent-based generator. performAiAction launches a coroutine on the editor's scope.
 * The coroutine collects candidates from getComposableMethodsIfNoPreviewsInFile inside a smart
 * read action, then switches to the EDT to build a list popup and place it with show. Choosing an
 * entry calls generateComposePreviews with only that composable. If there are no candidates, no
 * popup appears.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.designer.compose.preview.GenerateComposePreviewBaseAction
import com.android.studio.ml.designer.compose.preview.TargetComposable
import com.android.studio.ml.designer.compose.preview.agents.AgentBasedComposePreviewGenerator
import com.android.studio.ml.designer.compose.preview.utils.getComposableMethodsIfNoPreviewsInFile
import com.android.studio.ml.util.createCoroutineScope
import com.android.tools.idea.flags.StudioFlags
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.openapi.ui.popup.util.BaseListPopupStep
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.concurrency.annotations.RequiresReadLock
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.TestOnly
import org.jetbrains.kotlin.psi.KtFile

/**
 * Generates a single Compose preview for the whole file by letting the user choose one of the
 * available composables from a drop-down.
 */
class GenerateSingleComposePreviewForFileAction :
  GenerateComposePreviewBaseAction(
    StudioGeminiBundle.message("designer.action.generate.single.preview.for.file"),
    AgentBasedComposePreviewGenerator(),
  ) {

  /**
   * When set, this scope is used instead of one created from the editor, so tests can control the
   * launched coroutine.
   */
  @TestOnly internal var editorCoroutineScopeForTests: CoroutineScope? = null

  /** Only returns target composables without preview when preview does not exist in the file. */
  @RequiresReadLock
  override fun getTargetComposableFunctions(e: AnActionEvent): List<TargetComposable> {
    val project = e.project ?: return emptyList()
    // An event without a project, or one whose file is not Kotlin, yields an empty list, which
    // stops performAiAction before any popup.
    val psiFile = e.getData(CommonDataKeys.PSI_FILE) as? KtFile ?: return emptyList()
    return getComposableMethodsIfNoPreviewsInFile(project, psiFile)
  }

  /**
   * Enabled only if generating previews for a file is enabled and the agentic preview generation
   * flag is enabled.
   */
  override fun isActionFlagEnabled(): Boolean =
    StudioBotFlags.getInstance().isComposePreviewGenerateAllPreviewsForFileEnabled() &&
      StudioFlags.COMPOSE_PREVIEW_GENERATE_PREVIEW_AGENTIC.get()

  override fun performAiAction(e: AnActionEvent) {
    val project = e.project ?: return
    // An EditorImpl is required because its disposable is used to create the coroutine scope; with
    // any other editor the action does nothing.
    val editor = e.getData(CommonDataKeys.EDITOR) as? EditorImpl ?: return
    // The lookup runs on Dispatchers.Default so collecting candidates does not block the UI
    // thread.
    coroutineScope(editor).launch(Dispatchers.Default) {
      // smartReadAction runs the block under a read lock outside dumb mode, which meets the
      // @RequiresReadLock contract of getTargetComposableFunctions.
      val targetComposableFunctions =
        smartReadAction(project) { getTargetComposableFunctions(e) }
          .ifEmpty {
            // An empty candidate list ends the coroutine quietly.
            return@launch
          }

      // The popup is a Swing component, so it is created and shown on the EDT.
      withContext(Dispatchers.EDT) {
        val popup =
          createComposableDropDown(targetComposableFunctions) {
            // Only the chosen composable is passed on, wrapped in a one-element list.
            generateComposePreviews(e, listOf(it))
          }
        show(popup, e.inputEvent)
      }
    }
  }

  /**
   * Builds an untitled list popup labeled by composable name that shows at most
   * DROP_DOWN_MAX_ROW_COUNT rows; where it appears is decided separately by show.
   */
  fun createComposableDropDown(
    targetComposableFunctions: List<TargetComposable>,
    onSelected: (TargetComposable) -> Unit,
  ): ListPopup {
    return JBPopupFactory.getInstance()
        .createListPopup(
          object : BaseListPopupStep<TargetComposable>(null, targetComposableFunctions) {
            override fun getTextFor(value: TargetComposable?): String {
              // A null entry gets an empty label instead of failing.
              return value?.composableName ?: ""
            }

            override fun onChosen(selectedValue: TargetComposable?, finalChoice: Boolean): PopupStep<*>? {
              // The callback runs before the default step handling, and a null selection skips it.
              selectedValue?.let { onSelected(it) }
              return super.onChosen(selectedValue, finalChoice)
            }
          },
          DROP_DOWN_MAX_ROW_COUNT,
        )
  }

  /**
   * Places the popup at the pointer for mouse events, centers it on the source component for other
   * input events, and centers it in the focused area when there is no event.
   */
  fun show(popup: ListPopup, inputEvent: InputEvent?) {
    if (inputEvent is MouseEvent) {
      popup.show(RelativePoint.fromScreen(inputEvent.locationOnScreen))
    } else if (inputEvent != null) {
      popup.showInCenterOf(inputEvent.component)
    } else {
      popup.showInFocusCenter()
    }
  }

  private fun coroutineScope(editor: EditorImpl): CoroutineScope {
    // A test scope, if set, takes priority over the editor-derived scope.
    return editorCoroutineScopeForTests ?: createCoroutineScope(editor.disposable)
  }
}
