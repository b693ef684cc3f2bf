package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.TransitionState
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.shaders.EffectVisibility
import com.android.studio.ml.bot.ui.compose.shaders.thinkGradientSweep
import org.jetbrains.jewel.foundation.Stroke
import org.jetbrains.jewel.foundation.modifier.border
import org.jetbrains.jewel.foundation.theme.JewelTheme

@Composable
fun AnimatedGradientBorderContainer(
  cornerRadius: Dp,
  modifier: Modifier = Modifier,
  // Width of the border used to showcase an effect.
  effectBorderWidth: Dp = 4.dp,
  // Amount of time to perform one full rotation along the border.
  effectRotationDurationMillis: Int = 1500,
  // Whether to apply a safe padding around the content: the effect is drawn one pixel inside
  // the bounds with a one pixel wider border.
  applySafePadding: Boolean = true,
  content: @Composable () -> Unit,
) {
  // Nothing else holds this state, so it always stays Visible and the border is always shown. That
  // makes the 0 ms transition duration below never take effect.
  val effectState = remember { MutableTransitionState(EffectVisibility.Visible) }
  AnimatedGradientBorderContainer(
    effectVisibility = effectState,
    cornerRadius = cornerRadius,
    modifier = modifier,
    effectBorderWidth = effectBorderWidth,
    effectRotationDurationMillis = effectRotationDurationMillis,
    effectTransitionDurationMillis = 0,
    applySafePadding = applySafePadding,
    content = content,
  )
}

/**
 * Container for effects that draws an animated [thinkGradientSweep] border around its content.
 */
@Composable
fun AnimatedGradientBorderContainer(
  effectVisibility: TransitionState<EffectVisibility>,
  cornerRadius: Dp,
  modifier: Modifier = Modifier,
  // Width of the border used to showcase an effect.
  effectBorderWidth: Dp = 4.dp,
  // Amount of time to perform one full rotation along the border.
  effectRotationDurationMillis: Int = 1500,
  // Amount of time to perform transitioning between Visible and Invisible states.
  effectTransitionDurationMillis: Int = 150,
  // Whether to apply a safe padding around the content: the effect is drawn one pixel inside
  // the bounds with a one pixel wider border.
  applySafePadding: Boolean = true,
  content: @Composable () -> Unit,
) {
  // Keeps the content's state when switching between the branches below.
  val movableContent = remember(content) { movableContentOf { content() } }

  val effectTransition = rememberTransition(effectVisibility, label = "Gemini gradient border state transition")

  val borderWidth: Dp by effectTransition.animateDp(
    transitionSpec = { tween(durationMillis = effectTransitionDurationMillis) },
    label = "Gemini gradient border width",
  ) { effectVisibility ->
    // Draw one pixel wider if safe padding is applied.
    val borderWidth = if (applySafePadding) {
      // With the default 4dp, a 5dp stroke is drawn outward from a 1dp inset, so its outer edge
      // still lies 4dp beyond the container bounds.
      effectBorderWidth + 1.dp
    } else {
      effectBorderWidth
    }
    if (effectVisibility == EffectVisibility.Visible) {
      borderWidth
    } else {
      // The width shrinks to 0 in step with the alpha fade, using the same tween.
      0.dp
    }
  }

  val borderAlpha: Float by effectTransition.animateFloat(
    transitionSpec = { tween(durationMillis = effectTransitionDurationMillis) },
    label = "Gemini gradient border alpha",
  ) { effectVisibility ->
    if (effectVisibility == EffectVisibility.Visible) {
      1f
    } else {
      0f
    }
  }

  // The effect is dropped only after the fade-out has finished. While either state is Visible the
  // border keeps drawing, so width and alpha can still animate.
  if (
    effectVisibility.currentState == EffectVisibility.Invisible &&
    effectVisibility.targetState == EffectVisibility.Invisible
  ) {
    Box(modifier) {
      // Display content immediately without drawing any effects
      movableContent()
    }
  } else {
    val effectRotationTransition = rememberInfiniteTransition(label = "Gemini gradient border rotation")
    // Runs from 0 to 1 once per effectRotationDurationMillis. Linear easing keeps the sweep speed
    // even across the jump from 1 back to 0.
    val effectRotationValue by effectRotationTransition.animateFloat(
      initialValue = 0f,
      targetValue = 1f,
      animationSpec = infiniteRepeatable(
        animation = tween(
          durationMillis = effectRotationDurationMillis,
          easing = LinearEasing
        ),
      ),
    )

    val isDark = JewelTheme.isDark
    // The rotation value changes every frame, so the brush is rebuilt each frame. Remember only
    // skips rebuilding when a recomposition sees the same value and theme.
    val gradientSweep = remember(effectRotationValue, isDark) {
      Brush.thinkGradientSweep(isDark, effectRotationValue)
    }

    val innerShape = remember(cornerRadius, applySafePadding) {
      // Shrinks the radius by the same 1dp as the padding inset, so 8dp becomes 7dp.
      val effectShapeCornerRadius: Dp = if (applySafePadding) {
        // Draw one pixel smaller if safe padding is applied
        cornerRadius - 1.dp
      } else {
        cornerRadius
      }
      RoundedCornerShape(effectShapeCornerRadius)
    }

    Box(modifier) {
      val effectModifier = if (applySafePadding) {
        Modifier
          .matchParentSize()
          .padding(1.dp)
      } else {
        Modifier.matchParentSize()
      }
      Box(
        effectModifier
          .border(
            alignment = Stroke.Alignment.Outside,
            width = borderWidth,
            brush = gradientSweep,
            shape = innerShape,
          )
          .alpha(borderAlpha),
      )
      // Placed after the effect Box so the content draws on top of the border.
      movableContent()
    }
  }
}
