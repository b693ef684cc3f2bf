/*
 * Draws a small label with the given text in 11sp semibold type on a rounded 4dp background, and
 * switches its text and background colors by whether the Jewel theme is dark.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text

@Composable
fun TierBanner(text: String, modifier: Modifier = Modifier) {
    val fontSize = 11.sp
    val fontWeight = FontWeight.SemiBold
    // The text color follows the same dark-theme check as the background below, so each theme gets
    // its own matching pair.
    val textColor = if (JewelTheme.isDark) Color.White else Color.Black
    val bgColor = if (JewelTheme.isDark) Color(0xFF455399) else Color(0xFFDCE2FF)

    // Background comes before padding in the chain, so the rounded fill also covers the 6dp by 2dp
    // padding around the text.
    Text(
        text = text,
        modifier =
            modifier
                .background(color = bgColor, shape = RoundedCornerShape(4.dp))
                .padding(horizontal = 6.dp, vertical = 2.dp)
                .testTag("chat.timeline.content.tierBanner"),
        fontSize = fontSize,
        fontWeight = fontWeight,
        color = textColor,
    )
}
