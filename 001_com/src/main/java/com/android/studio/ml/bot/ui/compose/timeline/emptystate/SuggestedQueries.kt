/*
 * Renders the suggested prompts shown in an empty chat timeline: a blurb fades in, then each
 * prompt appears as a clickable button that slides and fades in on a staggered delay.
 * SuggestedQueries drives every entry animation from the one shared visibilityState, so setting
 * its target starts them all, and hands each prompt to SuggestedQueryButton. Each button keeps its
 * own ButtonState, updated from press, focus and hover events, and derives animated background,
 * border, text and icon colors from it. A click passes the button's text to onSendSuggestedQuery.
 */
package com.android.studio.ml.bot.ui.compose.timeline.emptystate

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi.Timeline.EmptyState.SampleQuery
import icons.SmlIconsCompose
import org.jetbrains.jewel.foundation.Stroke
import org.jetbrains.jewel.foundation.modifier.onHover
import org.jetbrains.jewel.ui.focusOutline
import org.jetbrains.jewel.ui.component.ButtonState
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text

@Composable
internal fun SuggestedQueries(
  prompts: List<String>,
  visibilityState: MutableTransitionState<Boolean>,
  baseDelay: Int,
  onSendSuggestedQuery: (String) -> Unit,
) {
  // The blurb fade waits baseDelay ms and then runs for 250 ms; the same spec applies when the
  // state goes back to false, so hiding is delayed too.
  val transition = rememberTransition(visibilityState, label = "queriesBlurbVisibility")
  val blurbAlpha by
    transition.animateFloat(
      transitionSpec = { tween(durationMillis = 250, delayMillis = baseDelay) },
      label = "FloatAnimation",
    ) {
      state ->
      if (state) 1f else 0f
    }

  Text(
    text = SmlBundle.message("sml.studiobot.timeline.emptyState.samplePromptsBlurb"),
    modifier =
      Modifier.alpha(blurbAlpha)
        .testTag("chat.timeline.content.emptyState.sampleQueriesBlurb"),
  )

  Spacer(modifier = Modifier.height(StudioBotComposeUi.Timeline.EmptyState.blurbSamplesGapHeight))

  Column(
    verticalArrangement = Arrangement.spacedBy(SampleQuery.samplesGapHeight),
    horizontalAlignment = Alignment.Start,
  ) {
    prompts.forEachIndexed { i, text ->
      val tag = LayoutTags.Timeline.Content.EmptyState.sampleQueryWithIndex(i)

      // Staggers the prompts 100 ms apart after the blurb's delay, e.g. baseDelay 200 gives 300,
      // 400 and 500 ms for the first three prompts.
      val delay = 100 * (i + 1) + baseDelay
      // Each prompt gets its own transition, with the index in its label, but all of them follow
      // the same visibilityState target.
      val queryTransition = rememberTransition(visibilityState, label = "query${i}Visibility")

      // Slides in from 8 dp to the left over 150 ms; the alpha below fades linearly over 120 ms
      // with the same delay, so the fade finishes before the slide does.
      val offsetX by
        queryTransition.animateDp(
          transitionSpec = { tween(durationMillis = 150, delayMillis = delay) },
          label = "DpAnimation",
        ) { state ->
          if (state) 0.dp else (-8).dp
        }

      val alpha by
        queryTransition.animateFloat(
          transitionSpec = { tween(durationMillis = 120, delayMillis = delay, easing = LinearEasing) },
          label = "FloatAnimation",
        ) { state ->
          if (state) 1f else 0f
        }

      SuggestedQueryButton(
        text = text,
        tag = tag,
        modifier = Modifier.offset(x = offsetX).alpha(alpha),
        onSendSuggestedQuery = onSendSuggestedQuery,
      )
    }
  }
}

@Composable
private fun SuggestedQueryButton(
  text: String,
  tag: LayoutTags.Timeline.Content.EmptyState.SampleQuery,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  onSendSuggestedQuery: (String) -> Unit,
) {
  // Keyed on interactionSource, so passing a different source starts again from a fresh state
  // holding only the enabled flag.
  var buttonState by remember(interactionSource) { mutableStateOf(ButtonState.of(enabled = enabled)) }
  // Keep the enabled flag of the state in sync with the parameter.
  remember(enabled) { buttonState = buttonState.copy(enabled = enabled) }

  // The collector restarts whenever interactionSource changes. Presses and releases also clear
  // focus, and Cancel is treated like Release so a press dragged off the button does not stay
  // pressed. Other interaction kinds fall through unhandled; hover is tracked by onHover below
  // instead.
  LaunchedEffect(interactionSource) {
    interactionSource.interactions.collect { interaction ->
      when (interaction) {
        is PressInteraction.Press -> {
          buttonState = buttonState.copy(focused = false, pressed = true)
        }

        is PressInteraction.Cancel,
        is PressInteraction.Release -> {
          buttonState = buttonState.copy(focused = false, pressed = false)
        }

        is FocusInteraction.Focus -> {
          buttonState = buttonState.copy(focused = true)
        }

        is FocusInteraction.Unfocus -> {
          buttonState = buttonState.copy(focused = false)
        }
      }
    }
  }

  // The style lookups return State holding the target color for the current buttonState, and
  // animateColorAsState then eases between targets as the state changes.
  val backgroundColor by SampleQuery.backgroundFor(buttonState)
  val background by animateColorAsState(backgroundColor)
  val borderColor by SampleQuery.borderFor(buttonState)
  val border by animateColorAsState(borderColor)
  val shape = RoundedCornerShape(SampleQuery.cornerSize)

  Row(
    modifier =
      modifier
        .background(background, shape)
        .border(SampleQuery.borderWidth, border, shape)
        .clickable(
          interactionSource = interactionSource,
          indication = null,
          enabled = enabled,
          role = Role.Button,
          onClick = { onSendSuggestedQuery(text) },
        )
        .onHover { buttonState = buttonState.copy(hovered = it) }
        .focusOutline(buttonState, shape, Stroke.Alignment.Center)
        .padding(SampleQuery.padding)
        .testTag(tag.root),
    horizontalArrangement = Arrangement.spacedBy(SampleQuery.textArrowGapWidth),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    val contentColor by SampleQuery.contentFor(buttonState)

    Text(
      text = text,
      modifier = Modifier.weight(weight = 1f, fill = false).testTag(tag.queryText),
      color = contentColor,
    )

    // Nudges the arrow 4 dp to the right while pressed; the lambda form of offset below reads the
    // animated value at placement rather than in composition.
    val contentIconOffset by animateDpAsState(targetValue = if (buttonState.isPressed) 4.dp else 0.dp)
    val iconTint by SampleQuery.iconTintFor(buttonState)

    // The arrow is decorative, so it has no content description.
    Icon(
      key = SmlIconsCompose.arrowRight,
      contentDescription = null,
      modifier = Modifier.offset { IntOffset(x = contentIconOffset.roundToPx(), y = 0) }.testTag(tag.arrowIcon),
      iconClass = SmlIconsCompose::class.java,
      tint = iconTint,
    )
  }
}
