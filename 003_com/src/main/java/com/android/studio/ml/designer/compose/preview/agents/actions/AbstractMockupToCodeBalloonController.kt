/*
 * Keeps a balloon's reference image as Compose state, so the balloon redraws when it changes. An
 * image comes from a file dialog or from a given file. It is loaded on the coroutine scope and
 * stored in imageBlobFile, from which the bitmap is decoded. Submitting passes the stored blob to
 * the subclass.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.android.tools.idea.studiobot.Blob
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.skia.Image
import unnamed.ImageLoader
import unnamed.ImageLoaderImp

/** A balloon's reference image, loaded by [imageLoader] on [scope]; submitting hands it to [onBlobSubmit]. */
abstract class AbstractMockupToCodeBalloonController(
  override val project: Project,
  private val scope: CoroutineScope,
  private val imageLoader: ImageLoader = ImageLoaderImp(project),
) : MockupToCodeBalloonController {
  override var imageBlobFile: Blob? by mutableStateOf(null)
    private set
  /**
   * Recomputed only when imageBlobFile changes, by decoding the blob's bytes; it is null while no
   * image is held.
   */
  override val imageBitmap: ImageBitmap? by derivedStateOf { imageBlobFile?.let { Image.makeFromEncoded(it.data).toComposeImageBitmap() } }
  override var isDragging by mutableStateOf(false)
    private set

  abstract fun onBlobSubmit(imageBlob: Blob)

  override fun onDraggingStateChanged(isDragging: Boolean) {
    this.isDragging = isDragging
  }

  override fun chooseImage() {
    val chooser = JFileChooser(project.basePath).apply { fileFilter = FileNameExtensionFilter("Images", "png", "jpg", "jpeg", "webp") }
    // Cancelling the dialog, or choosing a path the local file system cannot find, leaves the
    // current image as it is.
    if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) LocalFileSystem.getInstance().refreshAndFindFileByPath(chooser.selectedFile.path)?.let(::loadReferenceImage)
  }

  override fun loadReferenceImage(file: VirtualFile) {
    // The load runs on scope, not on the caller's thread; whatever the loader returns replaces the
    // current image once it finishes.
    scope.launch { loadReferenceImage(imageLoader.load(file)) }
  }

  override fun loadReferenceImage(imageBlob: Blob?) {
    imageBlobFile = imageBlob
  }

  override fun deleteReferenceImage() {
    imageBlobFile = null
  }

  override fun onSubmit() {
    // Does nothing without an image, which is also the case in which isSubmitButtonEnabled is
    // false.
    imageBlobFile?.let(::onBlobSubmit)
  }

  override fun isSubmitButtonEnabled() = imageBlobFile != null
}
