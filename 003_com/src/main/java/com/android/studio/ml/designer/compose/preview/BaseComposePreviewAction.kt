/*
 * Gathers everything a Compose preview AI action needs from a design surface into one
 * ComposePreviewActionContext: surface, scene manager, preview instance, file pointer, preview
 * function and rendered image. Extraction is wrapped in a Result, so the first missing piece
 * becomes a failure whose message names it, and callers never get a partial context. A second
 * helper decides whether the preview image may be attached to the AI request. It returns a stored
 * app-wide consent or asks the user and stores the answer. Update checks inherited from AnAiAction
 * run on the background thread, while context extraction is marked EDT-only.
 */
package com.android.studio.ml.designer.compose.preview

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.tools.idea.actions.DesignerDataKeys
import com.android.tools.idea.compose.preview.util.getContainingFile
import com.android.tools.idea.preview.representation.PREVIEW_ELEMENT_INSTANCE
import com.android.tools.idea.uibuilder.scene.LayoutlibSceneManager
import com.android.tools.idea.uibuilder.surface.NlDesignSurface
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.psi.createSmartPointer
import com.intellij.psi.util.parentOfType
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.ui.UIUtil
import javax.swing.Icon
import org.jetbrains.kotlin.psi.KtFunction

/** Base action class for the actions related to compose previews. */
abstract class BaseComposePreviewAction(val text: String, val description: String? = null, val icon: Icon? = null) :
  AnAiAction(text, description, icon) {

  /**
   * Update runs off the EDT, so the inherited isEnabledAndVisible checks must not need UI-thread
   * access.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  /** A method to extract the current preview related action context. */
  @RequiresEdt
  @Suppress("UnstableApiUsage")
  protected fun getComposePreviewActionContext(e: AnActionEvent): Result<ComposePreviewActionContext> {
    // Each checkNotNull and error below throws, and runCatching turns that into a failed Result,
    // so callers inspect the failure instead of catching.
    return kotlin.runCatching {
      val designSurface = e.getData(DesignerDataKeys.DESIGN_SURFACE) as? NlDesignSurface
      checkNotNull(designSurface) { "Design surface not found." }

      // The scene manager is tried in order: the model of the primary selection, then the scene
      // view under the mouse (used only if it is a LayoutlibSceneManager), then the only model
      // when the surface holds exactly one. With two models and no selection or hover, this fails.
      val sceneManager =
        (designSurface.selectionModel.primary?.model?.let { model ->
          designSurface.getSceneManager(model)
        } ?: designSurface.sceneViewAtMousePosition?.sceneManager as? LayoutlibSceneManager)
          ?: designSurface.models.singleOrNull()?.let { designSurface.getSceneManager(it) } ?:
          error("Scene manager not found.")

      val previewElementInstance =
        sceneManager.model.dataProvider?.getData(PREVIEW_ELEMENT_INSTANCE)
          ?: error("Preview instance not found.")

      // A smart pointer rather than the PsiFile itself, so the file can be re-resolved after the
      // action's later work edits the PSI.
      val filePointer = previewElementInstance.getContainingFile()?.createSmartPointer()
        ?: error("File pointer not found.")

      val psiPointer = previewElementInstance.previewBody
      // previewBody points inside the preview, so the nearest enclosing KtFunction is taken as the
      // preview function; a null pointer or dead element fails here.
      val previewFunction = psiPointer?.element?.parentOfType<KtFunction>() ?: error("Preview function not found.")

      // Fails when nothing has rendered yet, since renderResult or its image is then null.
      val previewImage = sceneManager.renderResult?.renderedImage?.copy
      checkNotNull(previewImage) { "Rendered image not found." }

      ComposePreviewActionContext(
        designSurface,
        sceneManager,
        previewElementInstance,
        filePointer,
        previewFunction,
        previewImage
      )
    }
  }

  /**
   * This method checks for the user's consent if they are ok with the use of preview
   * image as part of the context for the gemini.
   * It asks the user only while consent has not been given and stores the answer.
   */
  protected fun checkIfPreviewAttachingAllowed(project: Project): Boolean {
    val isConsentGiven = service<StudioBotAppSettings>().isPreviewAttachmentEnabled
    // Once consent is stored as true, no dialog is shown again.
    if (isConsentGiven) {
      return true
    } else {
      val userConsent = MessageDialogBuilder
        .yesNo(
          StudioGeminiBundle.message("designer.attach.preview.to.ai.legal.note.title"),
          StudioGeminiBundle.message("designer.attach.preview.to.ai.legal.note.body")
        )
        .yesText(StudioGeminiBundle.message("designer.attach.preview.to.ai.accept.legal.note"))
        .noText(StudioGeminiBundle.message("designer.attach.preview.to.ai.cancel.legal.note"))
        .icon(UIUtil.getQuestionIcon())
        .ask(project)

      // A "no" is stored as false, which leaves consent unset, so the dialog appears again on the
      // next call.
      service<StudioBotAppSettings>().isPreviewAttachmentEnabled = userConsent
      return userConsent
    }
  }
}
