package com.android.studio.ml.designer.compose.preview.agents.actions

import androidx.compose.ui.graphics.ImageBitmap
import com.android.tools.idea.studiobot.Blob
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Controller for [MockupToCodeBalloon] */
interface MockupToCodeBalloonController {

  /** Project for the current editor */
  val project: Project

  /** Blob containing the reference file image contents */
  val imageBlobFile: Blob?

  /** Bitmap property of the image file */
  val imageBitmap: ImageBitmap?

  /** True if a user is currently dragging */
  val isDragging: Boolean

  /** Called when the dragging state changes. */
  fun onDraggingStateChanged(isDragging: Boolean)

  /** Opens a file chooser dialog. */
  fun chooseImage()

  /** Sets a reference image by loading it from a [VirtualFile]. */
  fun loadReferenceImage(file: VirtualFile)

  /** Sets a reference image by loading it from a [Blob]. */
  fun loadReferenceImage(imageBlob: Blob?)

  /** Removes the selected reference image. */
  fun deleteReferenceImage()

  /** Called when the user submits the reference image. */
  fun onSubmit()

  /** Provide a description of the image to attach. */
  fun attachImageMessage(): String

  /** Whether the submit button should be enabled. */
  fun isSubmitButtonEnabled(): Boolean
}
