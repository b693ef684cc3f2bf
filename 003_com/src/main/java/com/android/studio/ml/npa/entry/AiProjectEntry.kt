/*
 * Offers a new-project wizard entry where the user types a prompt and attaches images, then passes
 * both to the NewProjectModel. The details panel edits textFieldState and attachedImages, and
 * canGoForward reads them reactively. onShowing clears the model's prompt and attachments, and
 * onProceeding copies this entry's state into the model and picks the render template.
 */
package com.android.studio.ml.npa.entry

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.android.studio.ml.bot.ChatModelManager
import com.android.studio.ml.bot.isTooLargeForAttachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.bot.ui.compose.timeline.getImageFileChooserDescriptor
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.gemini.GeminiPluginApi
import com.android.tools.idea.npw.model.NewProjectModel
import com.android.tools.idea.npw.model.NewProjectModuleModel
import com.android.tools.idea.npw.project.ChooseAndroidProjectEntry
import com.android.tools.idea.npw.template.TemplateResolver
import com.android.tools.idea.wizard.template.Template
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile

/**
 * AI Project Entry
 *
 * Project entry that creates a new project from a text prompt and optional image attachments.
 */
class AiProjectEntry : ChooseAndroidProjectEntry {
  val textFieldState = TextFieldState()
  val attachedImages = SnapshotStateList<VirtualFile>()

  @Composable
  override fun AndroidProjectListEntry(isSelected: Boolean, isFocused: Boolean) {
    AiListCell(isSelected, isFocused)
  }

  @Composable
  override fun AndroidProjectEntryDetails() {
    AiRightPanel(
      textFieldState,
      GeminiPluginApi.getInstance().isAvailable(),
      true,
      ChatModelManager.getInstance().currentChatModelOrDefault,
      attachedImages,
    ) {
      val imageFileDescriptor =
        getImageFileChooserDescriptor(ImageAttachment.SupportedImageTypes.extensions, true)
      val projectSelectedFiles = FileChooser.chooseFiles(imageFileDescriptor, null, null)

      // Each oversized file shows its own error dialog and is skipped. The others are appended,
      // with no check for files already attached.
      for (projectSelectedFile: VirtualFile in projectSelectedFiles) {
        if (projectSelectedFile.isTooLargeForAttachment) {
          Messages.showErrorDialog(
            "Attachments should not exceed the maximum file size (25 MB).",
            "Maximum File Size Exceeded",
          )
        } else {
          attachedImages.add(projectSelectedFile)
        }
      }
    }
  }

  /**
   * Forward is enabled only when the prompt has at least one character (whitespace counts) and a
   * chat model is available.
   */
  override val canGoForward: State<Boolean> = derivedStateOf {
    textFieldState.text.isNotEmpty() &&
      ChatModelManager.getInstance().currentChatModelOrDefault != null
  }

  override fun onProceeding(newProjectModuleModel: NewProjectModuleModel, model: NewProjectModel) {
    newProjectModuleModel.newRenderTemplate.setNullableValue(
      TemplateResolver.getAllTemplates().firstOrNull {
        it.name == StudioFlags.NPW_AI_STARTER_TEMPLATE.get()
      } ?: Template.NoActivity
    )
    model.prompt.set(textFieldState.text.toString())
    model.imageAttachments.set(attachedImages)
  }

  override fun onShowing(model: NewProjectModel) {
    // Only the model is reset here. The entry's own text and image list keep their contents, and
    // onProceeding copies them into the model again.
    model.prompt.set("")
    model.imageAttachments.set(listOf())
  }
}
