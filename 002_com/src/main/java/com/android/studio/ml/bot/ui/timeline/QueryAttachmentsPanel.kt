package com.android.studio.ml.bot.ui.timeline

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.Attachment
import com.android.studio.ml.bot.LocalFileAttachment
import com.android.studio.ml.bot.ui.StudioBotUi
import com.android.studio.ml.bot.ui.compose.ComposeAttachment
import com.android.studio.ml.bot.ui.compose.ComposeAttachmentService
import com.android.studio.ml.bot.ui.compose.LayoutTags.Timeline.Query.Attachments as QueryAttachments
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.components.CircularProgressIndicator
import com.intellij.icons.AllIcons
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.util.ui.components.BorderLayoutPanel
import javax.swing.JComponent
import kotlin.io.path.name
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jewel.bridge.JewelComposePanel
import org.jetbrains.jewel.bridge.retrieveColorOrUnspecified
import org.jetbrains.jewel.bridge.toComposeColor
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text

/**
 * Swing panel hosting a Compose attachment bar. The model is a snapshot state list, so adding or
 * removing items recomposes the bar.
 */
internal class QueryAttachmentsPanel : BorderLayoutPanel() {
    val model = mutableStateListOf<ComposeAttachment>()
    private val composePanel: JComponent =
        JewelComposePanel {
            QueryAttachmentsBar(
                model,
                Modifier.background(StudioBotUi.Colors.Timeline.QueryBar.background().toComposeColor()),
            ) { item ->
                model.remove(item)
            }
        }

    init {
        isOpaque = true
        background = StudioBotUi.Colors.Timeline.QueryBar.background()
        addToCenter(composePanel)
    }

    val attachments: List<Attachment>
        get() = model.toList().map { it.attachment }

    fun addAttachment(attachment: Attachment) {
        val attachmentService = service<ComposeAttachmentService>()
        // Matched by attachment id, so each id appears at most once and a repeat add is logged and
        // ignored.
        if (model.any { it.attachment.id == attachment.id }) {
            thisLogger().info("Ignoring attempt to attach again $attachment")
            return
        }
        model.add(attachmentService.getComposeAttachment(attachment))
    }

    fun clear() {
        model.clear()
    }
}

/**
 * A wrapping row of attachments to be displayed within a query bubble.
 *
 * This composable renders a [FlowRow] of [ImageAttachment] elements, one per image attachment;
 * other attachment types are not shown. If there are too many attachments to fit on a single row,
 * they will automatically wrap to the next line. Each image attachment includes its preview (or a
 * loading or error state) and a remove button.
 *
 * @param attachments The list of [ComposeAttachment] to display.
 * @param onAttachmentRemove A callback function to invoke when the "remove" button on an attachment is clicked.
 * @param modifier The modifier to be applied to the underlying [FlowRow].
 */
@Composable
@VisibleForTesting
fun QueryAttachmentsBar(
  attachments: List<ComposeAttachment>,
  modifier: Modifier = Modifier,
  onAttachmentRemove: (attachment: ComposeAttachment) -> Unit = {},
) {
  // An unlimited item count per row means rows wrap only when width runs out.
  FlowRow(
    modifier = modifier.testTag("chat.timeline.query.attachments.attachmentsRoot"),
    horizontalArrangement = Arrangement.spacedBy(4.dp),
    verticalArrangement = Arrangement.spacedBy(4.dp),
    maxItemsInEachRow = Int.MAX_VALUE,
  ) {
    // The index is the position in the full attachments list, so test tags follow list order.
    attachments.forEachIndexed { index, attachment ->
      when (attachment) {
        is ComposeAttachment.Image ->
          ImageAttachment(
            image = attachment,
            tag = QueryAttachments.imageWithIndex(index),
            onAttachmentRemove = onAttachmentRemove,
          )
      }
    }
  }
}


/**
 * One chip per image, 40dp tall including its 4dp padding, so content gets 32dp. A loaded image
 * fills that height and its width is held between 40dp and 64dp.
 */
@Composable
private fun ImageAttachment(
  image: ComposeAttachment.Image,
  tag: QueryAttachments.ImageAttachment,
  modifier: Modifier = Modifier,
  onAttachmentRemove: (ComposeAttachment) -> Unit,
) {
  val chipBackgroundColor = rememberChipBackgroundColor()
  // Background comes before padding, so the colored rounded shape covers the padded area.
  Row(
    modifier
      .testTag(tag.root)
      .background(chipBackgroundColor, RoundedCornerShape(16.dp))
      .height(40.dp)
      .padding(4.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Content of the chip (icon button and text) are conditional on the state of image loading.
    when (val painter = image.painter.value) {
      is LoadablePainter.Failed -> {
        // Icons from com.intellij.icons.AllIcons.
        Icon(
          key = "fileTypes/image.svg",
          contentDescription = null,
          iconClass = AllIcons::class.java,
          modifier = Modifier.testTag(tag.errorIcon),
        )
        // If the attachment is a file, show the file name
        val attachment = image.attachment
        // Only a local file has a path to name, so other failed attachments show just the icon.
        if (attachment is LocalFileAttachment) {
          Spacer(Modifier.width(4.dp))
          // Shows the last path segment only, not the full path.
          Text(text = attachment.path.name, modifier = Modifier.testTag(tag.errorText))
        }
      }

      is LoadablePainter.Loaded ->
        Image(
          painter = painter.painter,
          contentDescription = null,
          modifier =
            Modifier.testTag(tag.loadedImage)
              .clip(RoundedCornerShape(12.dp))
              .widthIn(min = 40.dp, max = 64.dp)
              .fillMaxHeight(),
          contentScale = ContentScale.FillHeight,
        )

      // Loading is matched by equality with a single object, not by type check.
      LoadablePainter.Loading ->
        CircularProgressIndicator(
          modifier = Modifier.testTag(tag.loadingIndicator)
        )
    }

    // This spacer is present in every state and separates the content from the remove button.
    Spacer(Modifier.width(4.dp))

    // The only action on the chip is the "delete" (i.e. "remove") button.
    IconButton(
      onClick = { onAttachmentRemove(image) },
      modifier = Modifier.testTag(tag.removeButton),
    ) {
      Icon(key = "actions/close.svg", contentDescription = null, iconClass = AllIcons::class.java)
    }
  }
}

/**
 * Helper to remember the chip background color.
 *
 * [retrieveColorOrUnspecified] ensures the colors are in sync with the current IntelliJ theme. If
 * those fails to resolve, the function will return a fixed color as fallback.
 *
 * The color is remembered per theme (dark vs light).
 */
@Composable
private fun rememberChipBackgroundColor(): Color {
  val isDarkTheme = JewelTheme.isDark
  // Keyed only on darkness, so the palette lookup runs again only when dark and light modes swap.
  return remember(isDarkTheme) {
    if (isDarkTheme) {
      // A palette key that does not resolve yields Unspecified, and takeOrElse then uses the fixed
      // fallback color.
      retrieveColorOrUnspecified("ColorPalette.Purple2")
        .takeOrElse { Color(0xFFA571E6) }
    } else {
      retrieveColorOrUnspecified("ColorPalette.Purple8")
        .takeOrElse { Color(0xFF643CB8) }
    }
  }
}
