package com.android.studio.ml.journeys.view.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.IconButtonStyle
import org.jetbrains.jewel.ui.theme.TextAreaStyle
import org.jetbrains.jewel.ui.theme.TextFieldColors
import org.jetbrains.jewel.ui.theme.TextFieldStyle
import org.jetbrains.jewel.ui.theme.textAreaStyle

/** The journey editor's colours. */
class JourneyEditorStyling(val actionCard: ActionCard, val toolbar: Toolbar) {
  class ActionCard(val backgroundColorWhenFocussed: Color, val emptyPromptErrorBackgroundColor: Color, val lineNumbersColor: Color)

  class Toolbar(val horizontalDividerColor: Color)
}

object ComposeJourneysUtil {
  /** An icon button with neither background nor border. */
  @Composable
  fun rememberBorderlessIconButtonStyle(): IconButtonStyle = remember { IconButtonStyle() }

  /** A text area style with neither background nor border, keeping the theme's placeholder colour. */
  @Composable
  fun rememberBorderlessTextAreaStyle(): TextAreaStyle {
    val placeholder = JewelTheme.textAreaStyle.colors.placeholder
    return remember(placeholder) { TextFieldStyle(TextFieldColors(Color.Transparent, Color.Transparent, placeholder)) }
  }
}
