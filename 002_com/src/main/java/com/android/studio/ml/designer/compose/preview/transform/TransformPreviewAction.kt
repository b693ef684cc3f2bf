/*
 * Lets the user rewrite a Compose preview's function by typing a request into a balloon.
 * performAiAction first asks for consent to send the preview, which is stored in
 * StudioBotAppSettings. It then resolves the preview context and opens the balloon, whose callback
 * runs transform. transform reads the function's range and marks it, then sends a custom request
 * to the active model provider off the UI thread. Back on the EDT, it shows an error or no-change
 * notification with a retry action, or replaces the marked text in a write command.
 */
package com.android.studio.ml.designer.compose.preview.transform

import com.android.studio.ml.FileContext
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.bot.action.aipopup.ui.ContextualEditorBalloon
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.designer.compose.preview.transform.utils.createRetryAction
import com.android.studio.ml.designer.compose.preview.transform.utils.showErrorNotification
import com.android.studio.ml.designer.compose.preview.BaseComposePreviewAction
import com.android.studio.ml.designer.compose.preview.ComposePreviewActionContext
import com.android.tools.idea.concurrency.createCoroutineScope
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.util.ui.UIUtil
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import icons.SmlIcons
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns the content of this file decoded as a UTF-8 String.
 */
@RequiresReadLock
fun VirtualFile.content(): String {
  // The whole file is loaded into memory before decoding, so cost grows with file size.
  val byteArray = this.contentsToByteArray()
  return byteArray.decodeToString()
}

/**
 * The bundle text always comes first. The exception's message is appended on its own line only
 * when both the exception and its message are non-null.
 */
private fun showTransformRequestErrorNotification(project: Project?, exception: Throwable?, retry: () -> Unit) {
  val errorMessageBuilder =
    StringBuilder(StudioGeminiBundle.message("designer.circle.to.fix.balloon.error.body"))
  if (exception != null) {
    val message = exception.message
    if (message != null) {
      errorMessageBuilder.append("\n$message")
    }
  }

  val errorMessage = errorMessageBuilder.toString()
  showErrorNotification(errorMessage, project, listOf(createRetryAction(retry)))
}

/**
 * Shows the same kind of notification as a failed request, with the same retry, when the model
 * returned the input unchanged.
 */
private fun showNoChangeNotification(project: Project?, retry: () -> Unit) {
  showErrorNotification(
    StudioGeminiBundle.message("designer.circle.to.fix.balloon.no.change.body"), project,
    listOf(createRetryAction(retry))
  )
}

/**
 * Converts a BufferedImage to a byte array in PNG format.
 *
 * @return The byte array representing the image in PNG format.
 */
private fun BufferedImage.getImageBytes(): ByteArray {
  // 8192 is only the starting buffer size, and the stream grows to fit larger images.
  val baos = ByteArrayOutputStream(8192)
  ImageIO.write(this, "png", baos)
  return baos.toByteArray()
}

/**
 * Returns true if sending the Preview and Rendered Compose code is allowed based on [StudioBotAppSettings]. If it is not enabled,
 * a dialog asking for permission will be shown and the answer will be persisted in [StudioBotAppSettings].
 */
private fun checkIfPreviewAttachingAllowed(project: Project?): Boolean {
  // A missing settings service throws with diagnostic details instead of returning false.
  val service = ApplicationManager.getApplication().getService(StudioBotAppSettings::class.java)
              ?: throw RuntimeException("Cannot find service ${StudioBotAppSettings::class.java.name} (classloader=${StudioBotAppSettings::class.java.classLoader}, client=${ClientId.currentOrNull})")
  val previewAttachmentEnabled = service.isPreviewAttachmentEnabled
  // Once consent is stored as true, no dialog is ever shown again.
  if (previewAttachmentEnabled) {
    return true
  }
  else {
    // ask blocks until the user answers, and returns true only for Continue.
    val answer = MessageDialogBuilder.yesNo(
      StudioGeminiBundle.message("designer.circle.to.fix.legal.note.title"),
      StudioGeminiBundle.message("designer.circle.to.fix.legal.note.body")
    )
      .yesText("Continue")
      .noText("Cancel")
      .icon(UIUtil.getQuestionIcon())
      .ask(project)
    val service = ApplicationManager.getApplication().getService(StudioBotAppSettings::class.java)
                ?: throw RuntimeException("Cannot find service ${StudioBotAppSettings::class.java.name} (classloader=${StudioBotAppSettings::class.java.classLoader}, client=${ClientId.currentOrNull})")
    // The answer is saved either way. A Cancel stores false, so the dialog reappears on the next
    // invocation.
    service.isPreviewAttachmentEnabled = answer
    return answer
  }
}

/**
 * Transforms a preview through the active provider's transform service: the query typed in the balloon rewrites the preview's
 * function, and the rewritten function replaces it in its file.
 */
class TransformPreviewAction :
  BaseComposePreviewAction(StudioGeminiBundle.message("designer.action.transform.ui.with.gemini"), icon = SmlIcons.Logo) {
  override fun requiresMultiModalSupport(): Boolean = true

  override fun performAiAction(e: AnActionEvent) {
    val project = e.project ?: return
    // Consent is checked before the context is resolved or the balloon is shown, so declining does
    // nothing further.
    if (!checkIfPreviewAttachingAllowed(project)) return
    // Throws if the preview context could not be resolved from the event.
    val context = getComposePreviewActionContext(e).getOrThrow()
    ContextualEditorBalloon.contextualEditorBalloon(isSingleLine = false) {
        register(
          StudioGeminiBundle.message("designer.circle.to.fix.balloon.title"),
          SmlIcons.AskStudioBot,
          StudioGeminiBundle.message("designer.circle.to.fix.balloon.placeholder"),
        ) { userQuery -> transform(project, context, userQuery) }
      }
      .show(e.dataContext)
  }

  private fun transform(project: Project, context: ComposePreviewActionContext, query: String) {
    // A retry re-sends the same query, launching a new coroutine that reads the function's range
    // again.
    val retry = { transform(project, context, query) }
    context.sceneManager.createCoroutineScope().launch {
      val file = context.filePointer.virtualFile
      // The range is read under a read lock. A range marker is created so the target text follows
      // edits made while the request is in flight. The marker is null when the file has no
      // document.
      val (range, marker) = readAction {
        val range = context.previewFunction.textRange
        range to FileDocumentManager.getInstance().getDocument(file)?.createRangeMarker(range.startOffset, range.endOffset)
      }
      // The caret sits at the function's start, with a selection over the whole function. For a
      // function spanning offsets 120 to 480, the caret is 120 and the selection is 120..480.
      val request = TransformRequest.Custom(query, FileContext(file, listOf(FileContext.CaretInfo(range.startOffset, TextRange(range.startOffset, range.endOffset)))))
      val result = ModelProvider.activeModelProvider().transformService.transform(request, project)
      val transformed = result.getOrNull()
      // Notifications and document writes happen on the EDT.
      withContext(Dispatchers.EDT) {
        when {
          transformed == null -> showTransformRequestErrorNotification(project, result.exceptionOrNull(), retry)
          transformed.code == transformed.input -> showNoChangeNotification(project, retry)
          else -> WriteCommandAction.runWriteCommandAction(project) {
            // If the marked text was deleted meanwhile, the marker is invalid and the result is
            // dropped without notice.
            if (marker != null && marker.isValid) {
              marker.document.replaceString(marker.startOffset, marker.endOffset, transformed.code)
            }
          }
        }
        // Runs after every branch, so the marker stops tracking the document whatever the outcome.
        marker?.dispose()
      }
    }
  }
}
