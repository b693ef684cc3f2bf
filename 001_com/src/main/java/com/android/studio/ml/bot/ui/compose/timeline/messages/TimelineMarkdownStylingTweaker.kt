/*
 * Builds the timeline's markdown styling by copying each part of a base styling except code
 * blocks. For both indented and fenced blocks, the text style and padding are replaced. Fenced
 * blocks also get a fixed rounded shape, a 1dp border and the text area's border colour.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.ExperimentalJewelApi
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.extensions.markdownStyling
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling
import org.jetbrains.jewel.ui.theme.textAreaStyle

/**
 * The opt-in covers the Jewel APIs marked experimental that this object calls.
 */
@OptIn(ExperimentalJewelApi::class)
object TimelineMarkdownStylingTweaker {
    /**
     * This must be composable because the default arguments and the fenced border colour read
     * JewelTheme, which is only available during composition.
     */
    @Composable
    fun tweakMarkdownStylingForTimeline(
        baseStyle: MarkdownStyling = JewelTheme.markdownStyling,
        editorTextStyle: TextStyle = JewelTheme.editorTextStyle,
        codeBlockPadding: PaddingValues = PaddingValues(8.dp),
    ): MarkdownStyling =
        MarkdownStyling(
            baseStyle.blockVerticalSpacing,
            baseStyle.paragraph,
            baseStyle.heading,
            baseStyle.blockQuote,
            MarkdownStyling.Code(
                with(baseStyle.code.indented) {
                    // Arguments are positional, so their order must follow the constructor. Only
                    // the text style and padding differ from the base indented style.
                    MarkdownStyling.Code.Indented(
                        editorTextStyle,
                        codeBlockPadding,
                        shape,
                        background,
                        borderWidth,
                        borderColor,
                        fillWidth,
                        scrollsHorizontally,
                    )
                },
                with(baseStyle.code.fenced) {
                    // The info text style, padding and position stay as in the base fenced style.
                    MarkdownStyling.Code.Fenced(
                        editorTextStyle,
                        codeBlockPadding,
                        RoundedCornerShape(4.dp),
                        background,
                        1.dp,
                        JewelTheme.textAreaStyle.colors.border,
                        fillWidth,
                        scrollsHorizontally,
                        infoTextStyle,
                        infoPadding,
                        infoPosition,
                    )
                },
            ),
            baseStyle.list,
            baseStyle.image,
            baseStyle.thematicBreak,
            baseStyle.htmlBlock,
        )
}
