package com.android.studio.ml.journeys.view.composableutils

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.theme.TextAreaStyle

/** The text layout of a prompt, for finding the caret's line and column. */
class TextLayoutResultProvider(val textLayoutResult: TextLayoutResult)

/** A text area as tall as its text, showing [placeholderText] while empty. */
@Composable
fun HeightAutoSizingTextArea(
  textFieldState: TextFieldState,
  style: TextAreaStyle,
  placeholderText: @Composable () -> Unit,
  modifier: Modifier = Modifier,
  onTextLayout: (TextLayoutResult) -> Unit = {},
) {
  val textStyle = JewelTheme.defaultTextStyle
  BasicTextField(
    textFieldState,
    modifier.background(style.colors.background).border(1.dp, style.colors.border),
    textStyle = textStyle,
    cursorBrush = SolidColor(textStyle.color),
    onTextLayout = { it()?.let(onTextLayout) },
    decorator = { field -> Box { if (textFieldState.text.isEmpty()) placeholderText(); field() } },
  )
}

/** [content] while [show], else the empty space it takes. */
@Composable
fun ShowOrHideComponentWithSpace(show: Boolean, modifier: Modifier = Modifier, content: @Composable () -> Unit) =
  Box(modifier) { if (show) content() }

/** Scrolls to the item at [index] unless it is wholly in view. */
suspend fun LazyListState.ensureIndexVisible(index: Int) {
  val item = layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
  if (item == null || item.offset < layoutInfo.viewportStartOffset || item.offset + item.size > layoutInfo.viewportEndOffset) animateScrollToItem(index)
}
