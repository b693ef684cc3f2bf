package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.theme.textAreaStyle

/** A tool call's [content] in a bordered box. */
@Composable
fun ToolCallContainer(content: @Composable () -> Unit) =
  Box(Modifier.fillMaxWidth().border(1.dp, JewelTheme.textAreaStyle.colors.border, RoundedCornerShape(4.dp)).padding(8.dp)) { content() }
