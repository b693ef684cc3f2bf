/*
 * Draws the mockup-to-code balloon from a MockupToCodeBalloonController's state: a message, an
 * image area that takes the free height, and a row of buttons that call back into the controller.
 * Send and Cancel both call onClose, so the caller must hide the balloon there.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.intellij.util.ui.JBDimension
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

/** The size of the balloon. */
val IMAGE_TAB_DIMENSION = JBDimension(360, 300)

/** The reference image, or a button to choose one, and the buttons to remove it, send it or close. */
@Composable
fun MockupToCodeBalloonContent(controller: MockupToCodeBalloonController, onClose: () -> Unit) {
  Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Text(controller.attachImageMessage())
    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
      // While no image is loaded, the choose button stands in the image's place.
      controller.imageBitmap?.let { Image(it, null) } ?: OutlinedButton(controller::chooseImage) { Text("Choose Image...") }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      // Enabled only while the controller holds an image blob.
      OutlinedButton(controller::deleteReferenceImage, enabled = controller.imageBlobFile != null) { Text("Remove") }
      // Submits before closing; it stays disabled while the controller reports nothing to send.
      DefaultButton({ controller.onSubmit(); onClose() }, enabled = controller.isSubmitButtonEnabled()) { Text("Send") }
      OutlinedButton(onClose) { Text("Cancel") }
    }
  }
}
