/*
 * Draws the "Create with AI..." entry for a project chooser list and the right-hand panel that
 * goes with it. AiRightPanel checks two flags and shows either a short error message or the prompt
 * UI. The prompt UI stacks a gradient title, a text area bound to a TextFieldState owned by the
 * caller, thumbnails of the attached images and a row of actions. The attach button only calls
 * back to the caller, which must supply a new attachedImages list for a new thumbnail to appear.
 * The top-level colors and stops lists exist only to build the title's gradient.
 */
package com.android.studio.ml.npa.entry

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.timeline.querybox.ModelPicker
import com.android.tools.adtui.ImageUtils
import com.android.tools.idea.npw.project.ProjectEntryListCell
import com.android.tools.idea.npw.project.CssGradientBrush
import com.android.tools.idea.studiobot.Model
import com.intellij.openapi.vfs.VirtualFile

import icons.StudioIconsCompose

import java.awt.Dimension
import java.awt.image.BufferedImage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.ActionButton
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextArea
import org.jetbrains.jewel.ui.icon.IntelliJIconKey
import org.jetbrains.jewel.ui.theme.textAreaStyle

val brandColor1 = Color(0xFF3186FF)
val brandColor2 = Color(0xFF346BF1)
val brandColor3 = Color(0xFF4FA0FF)

/**
 * Passed together with stops to CssGradientBrush in Title; both lists hold ten entries, and the
 * list ends with two transparent entries.
 */
val colors =
  listOf(
    brandColor1,
    brandColor2,
    brandColor3,
    brandColor3,
    brandColor2,
    brandColor1,
    brandColor2,
    brandColor3,
    Color.Transparent,
    Color.Transparent,
  )

/**
 * The values rise from 0 to 1 across the ten entries.
 */
val stops = listOf(0.0f, 0.09f, 0.2f, 0.24f, 0.35f, 0.44f, 0.5f, 0.56f, 0.75f, 1.0f)

@Composable
internal fun AiListCell(isSelected: Boolean, isFocused: Boolean) {
  // The divider and the cell share one column, so the divider is drawn above the entry's text and
  // icon as part of this cell.
  Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    Divider(
      orientation = Orientation.Horizontal,
      modifier = Modifier.width(260.dp).padding(horizontal = 20.dp, vertical = 8.dp),
      thickness = 3.dp,
    )
    ProjectEntryListCell(
      "Create with AI...",
      StudioIconsCompose.StudioBot.genericAiAction,
      isSelected,
      isFocused,
    )
  }
}

@Composable
internal fun AiRightPanel(
  textFieldState: TextFieldState,
  geminiPluginAvailable: Boolean,
  hasContextSharing: Boolean,
  chatModel: Model?,
  attachedImages: List<VirtualFile>,
  onAttachImage: () -> Unit,
) {
  Column(
    modifier = Modifier.fillMaxSize(),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // Branch order matters: when both flags are false, only the login message is shown, because
    // the plugin check comes first.
    when {
      !geminiPluginAvailable -> PermissionsError("Log in to Gemini to create a new project.")
      !hasContextSharing -> PermissionsError("Enable project context sharing to continue.")
      else -> NewProjectWizardWithGemini(textFieldState, attachedImages, onAttachImage)
    }
  }
}

/**
 * Both error messages use the same test tag, so a test finds either one under a single tag.
 */
@Composable
private fun PermissionsError(text: String) {
  Text(
    text,
    modifier =
      Modifier.padding(bottom = 24.dp)
        .testTag("ChooseAndroidProjectStep.rightPanel.geminiErrorText"),
    style =
      JewelTheme.defaultTextStyle.merge(
        fontSize = 13.sp,
        fontWeight = FontWeight(500),
        lineHeight = 16.sp,
      ),
  )
}

@Composable
private fun NewProjectWizardWithGemini(
  textFieldState: TextFieldState,
  attachedImages: List<VirtualFile>,
  onAttachImage: () -> Unit,
) {
  Title()
  InputArea(textFieldState, attachedImages, onAttachImage)
}

@Composable
private fun Title() {
  // Built again each time Title recomposes, from the shared colors and stops lists.
  val gradientBrush = CssGradientBrush(-16.0, colors, stops, 4.0f)
  Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    // The brush is set with copy after merge, so it replaces whatever text color the default style
    // gives and fills the title with the gradient.
    Text(
      "What do you want to build?",
      modifier = Modifier.padding(bottom = 8.dp),
      style =
        JewelTheme.defaultTextStyle.merge(
          fontSize = 24.sp,
          fontWeight = FontWeight.Medium,
          letterSpacing = (-1).sp,
        ).copy(brush = gradientBrush),
    )

    Text(
      "Bring your app to life faster",
      modifier = Modifier.padding(bottom = 24.dp),
      style =
        JewelTheme.defaultTextStyle.merge(
          color = JewelTheme.globalColors.text.info,
          fontSize = 13.sp,
          fontWeight = FontWeight(500),
          lineHeight = 16.sp,
        ),
    )
  }
}

@Composable
private fun InputArea(
  textFieldState: TextFieldState,
  attachedImages: List<VirtualFile>,
  onAttachImage: () -> Unit,
) {
  // The column's border and background reuse the text-area style colors, so the whole box, with
  // thumbnails and actions, looks like one text area while the TextArea itself is undecorated.
  val borderAndBgColor = JewelTheme.textAreaStyle.colors
  val shape = RoundedCornerShape(4.dp)
  Column(
    Modifier.width(450.dp)
      .border(1.dp, borderAndBgColor.border, shape)
      .background(borderAndBgColor.background, shape)
      .padding(4.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    TextArea(
      textFieldState,
      modifier =
        Modifier.size(450.dp, 118.dp)
          .testTag("ChooseAndroidProjectStep.rightPanel.geminiTextArea"),
      placeholder = { Text("Describe the app you want to build") },
      undecorated = true,
    )
    // Thumbnails are capped at four per row and three rows, so at most twelve are placed; images
    // past that are not laid out.
    FlowRow(
      modifier = Modifier.padding(4.dp),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
      maxItemsInEachRow = 4,
      maxLines = 3,
    ) {
      attachedImages.forEach { attachedImage -> AttachedImage(attachedImage) }
    }
    ActionsRow(onAttachImage)
  }
}

@Composable
private fun AttachedImage(virtualFile: VirtualFile) {
  // Starts as null and is keyed on the file, so loading restarts when a different file is passed
  // in. Reading runs on the IO dispatcher to keep file access off the UI thread. The image is read
  // at a scale bounded by 768 by 768 and then shown at 48 dp.
  val bufferedImageState by
    produceState<BufferedImage?>(null, virtualFile) {
      withContext(Dispatchers.IO) {
        // If reading throws, value stays null and this attachment draws nothing.
        try {
          value = ImageUtils.readImageAtScale(virtualFile.inputStream, Dimension(768, 768))
        } catch (ex: Exception) {
          // An image that cannot be read is not shown.
        }
      }
    }

  // While the state is null, nothing is composed, so a file still loading or one that failed takes
  // no slot in the row.
  bufferedImageState?.let { bufferedImage ->
    Image(
      painter = bufferedImage.toPainter(),
      contentDescription = "Attached image: ${virtualFile.name}",
      modifier = Modifier.size(48.dp).clip(RoundedCornerShape(4.dp)),
      contentScale = ContentScale.Crop,
    )
  }
}

@Composable
private fun ActionsRow(onAttachImage: () -> Unit) {
  Row(
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
  ) {
    // The click is passed on unchanged; this row never changes the attached image list itself.
    ActionButton(onClick = onAttachImage) {
      Icon(
        key = IntelliJIconKey("general/attach.svg", "general/attach.svg", Any::class.java),
        contentDescription = "Attach image",
      )
    }

    // The weighted spacer takes all leftover width, which pushes the model picker to the right end
    // of the row.
    Spacer(modifier = Modifier.weight(1f))

    // Only show the model selector if external models are enabled.
    if (StudioBotFlags.instance.areExternalModelsEnabled()) {
      ModelPicker(null, null, compact = true)
    }
  }
}
