// Stands in for Jewel's bridge editor text style: the editor font as a Compose text style.
package org.jetbrains.jewel.bridge.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import org.jetbrains.jewel.bridge.retrieveColorOrUnspecified

fun retrieveEditorTextStyle(): TextStyle =
  TextStyle(color = retrieveColorOrUnspecified("EditorPane.foreground"), fontFamily = FontFamily.Monospace, fontSize = 13.sp)
