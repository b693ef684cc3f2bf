/*
 * Shows a chat message's attachments as a Compose row of image previews inside a Swing panel.
 * setAttachments converts each attachment through an application service and puts the results in a
 * snapshot state list. The embedded Compose content reads that list, so it recomposes whenever the
 * list changes. Only image attachments are drawn, each with a spinner, a placeholder icon or the
 * image itself, depending on its loading state.
 */
package com.android.studio.ml.bot.ui.timeline

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.Attachment
import com.android.studio.ml.bot.ui.compose.ComposeAttachment
import com.android.studio.ml.bot.ui.compose.ComposeAttachmentService
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.components.CircularProgressIndicator
import com.intellij.codeWithMe.ClientId
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.ui.components.BorderLayoutPanel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jewel.bridge.JewelComposePanel
import org.jetbrains.jewel.foundation.enableNewSwingCompositing
import org.jetbrains.jewel.ui.component.Icon

internal class MessageAttachmentsPanel : BorderLayoutPanel() {

  /**
   * This is snapshot state, so adding or clearing items recomposes the row without touching Swing.
   */
  private val attachments = mutableStateListOf<ComposeAttachment>()

  init {
    enableNewSwingCompositing()

    // Transparent, so the surrounding message background shows through the attachments.
    isOpaque = false
    background = null

    addToTop(JewelComposePanel {
      AttachmentsRow(attachments, Dispatchers.Default)
    })
  }

  fun setAttachments(attachments: List<Attachment>) {
    // Clearing first makes this call a replacement rather than an append, and an empty input
    // leaves the row empty. The clear runs before the service lookup, so the row is already empty
    // if the lookup throws.
    clear()
    // A missing service fails loudly, with the classloader and client id included in the message.
    val attachmentService = ApplicationManager.getApplication().getService(ComposeAttachmentService::class.java)
                   ?: throw RuntimeException("Cannot find service ${ComposeAttachmentService::class.java.getName()} (classloader=${ComposeAttachmentService::class.java.classLoader}, client=${ClientId.currentOrNull})")

    this.attachments.addAll(attachments.map { attachmentService.getComposeAttachment(it) })
  }

  fun clear() {
    attachments.clear()
  }
}

@VisibleForTesting
@Composable
fun AttachmentsRow(
  attachments: List<ComposeAttachment>,
  dispatcher: CoroutineDispatcher,
  modifier: Modifier = Modifier,
) {
  FlowRow(
    modifier = modifier.testTag("chat.timeline.message.attachments.attachmentsRoot"),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
    maxItemsInEachRow = Int.MAX_VALUE,
  ) {
    // The index counts every attachment, not just images, so tags can skip numbers: for [file,
    // image], the image gets index 1.
    attachments.forEachIndexed { index, attachment ->
      if (attachment is ComposeAttachment.Image) {
        val tag = LayoutTags.Timeline.Message.Attachments.imageWithIndex(index)
        ImagePreview(attachment, tag, dispatcher, Modifier.testTag(tag.root))
      }
    }
  }
}

@Composable
private fun ImagePreview(
  image: ComposeAttachment.Image,
  tag: LayoutTags.Timeline.Message.Attachments.ImageAttachment,
  dispatcher: CoroutineDispatcher,
  modifier: Modifier = Modifier,
) {
  // The preview height is kept between 64 and 128 dp whatever the painter state is.
  Box(modifier.heightIn(min = 64.dp, max = 128.dp).testTag(tag.root), Alignment.TopStart) {
    // This reads delegated state, so the preview recomposes when loading finishes or fails.
    val painter: LoadablePainter by image.painter
    // Because painter is a delegated property, the branches can't smart-cast it, which is why the
    // Loaded branch casts explicitly.
    when (painter) {
      is LoadablePainter.Loading ->
        CircularProgressIndicator(Modifier.testTag(tag.loadingIndicator), dispatcher = dispatcher)
      is LoadablePainter.Failed ->
        Icon(
          resource = "fileTypes/image.svg",
          contentDescription = null,
          iconClass = AllIcons::class.java,
          modifier = Modifier.testTag(tag.errorPlaceholder),
        )
      is LoadablePainter.Loaded ->
        Image(
          painter = (painter as LoadablePainter.Loaded).painter,
          contentDescription = null,
          modifier = Modifier.clip(RoundedCornerShape(12.dp)).testTag(tag.loadedImage),
        )
    }
  }
}
