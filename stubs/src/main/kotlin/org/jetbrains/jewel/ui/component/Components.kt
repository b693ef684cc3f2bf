// Stands in for Jewel's UI components, drawn with Compose foundation: text, icons, buttons, toggles, text area, divider, menus.
package org.jetbrains.jewel.ui.component

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadSvgPainter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.painter.hints.Size
import org.jetbrains.jewel.ui.theme.popupContainerStyle
import org.jetbrains.jewel.ui.theme.radioButtonStyle
import org.jetbrains.jewel.ui.theme.textAreaStyle

@Composable
fun Text(
  text: String,
  modifier: Modifier = Modifier,
  color: Color = Color.Unspecified,
  fontSize: TextUnit = TextUnit.Unspecified,
  fontStyle: FontStyle? = null,
  fontWeight: FontWeight? = null,
  textAlign: TextAlign = TextAlign.Unspecified,
  overflow: TextOverflow = TextOverflow.Clip,
  softWrap: Boolean = true,
  maxLines: Int = Int.MAX_VALUE,
  style: TextStyle = JewelTheme.defaultTextStyle,
) {
  // An unspecified color keeps only the default text style's color; Jewel's Text falls back
  // further to the surrounding LocalContentColor, so a content colour set by enclosing components
  // does not reach this text.
  val merged = JewelTheme.defaultTextStyle.merge(style)
    .merge(color = color, fontSize = fontSize, fontStyle = fontStyle, fontWeight = fontWeight, textAlign = textAlign)
  BasicText(text, modifier, merged, overflow = overflow, softWrap = softWrap, maxLines = maxLines)
}

object Typography {
  @Composable
  fun labelTextStyle(): TextStyle = JewelTheme.defaultTextStyle
}

/** This style at [fontSize], its line height left to the font. */
fun TextStyle.copyWithSize(fontSize: TextUnit, fontWeight: FontWeight? = this.fontWeight, letterSpacing: TextUnit = this.letterSpacing): TextStyle =
  copy(fontSize = fontSize, lineHeight = TextUnit.Unspecified, fontWeight = fontWeight, letterSpacing = letterSpacing)

/** The SVG [path] from [iconClass]'s class loader, 16dp unless [modifier] sizes it; empty when there is none. */
@Composable
private fun SvgIcon(path: String, contentDescription: String?, iconClass: Class<*>, modifier: Modifier, tint: Color) {
  val density = LocalDensity.current
  val painter = remember(path, iconClass, density) {
    (iconClass.classLoader ?: ClassLoader.getSystemClassLoader()).getResourceAsStream(path.removePrefix("/"))?.use { loadSvgPainter(it, density) }
  }
  if (painter == null) Box(modifier.size(16.dp))
  else Image(painter, contentDescription, modifier.size(16.dp), colorFilter = if (tint.isSpecified) ColorFilter.tint(tint) else null)
}

@Composable
fun Icon(key: IconKey, contentDescription: String?, modifier: Modifier = Modifier, iconClass: Class<*> = key.iconClass, tint: Color = Color.Unspecified) =
  SvgIcon(key.path, contentDescription, iconClass, modifier, tint)

@Composable
fun Icon(resource: String, contentDescription: String?, iconClass: Class<*>, modifier: Modifier = Modifier, tint: Color = Color.Unspecified) =
  SvgIcon(resource, contentDescription, iconClass, modifier, tint)

/** The resource overload for callers that name the path `key`. */
@Composable
fun Icon(key: String, contentDescription: String?, modifier: Modifier = Modifier, iconClass: Class<*>, tint: Color = Color.Unspecified) =
  SvgIcon(key, contentDescription, iconClass, modifier, tint)

data class ButtonState(val enabled: Boolean = true, val focused: Boolean = false, val pressed: Boolean = false, val hovered: Boolean = false) {
  val isEnabled get() = enabled
  val isPressed get() = pressed
  val isHovered get() = hovered

  companion object {
    fun of(enabled: Boolean = true) = ButtonState(enabled)
  }
}

class IconButtonStyle(val background: Color = Color.Transparent, val border: Color = Color.Transparent, val cornerSize: Dp = 4.dp)

/**
 * This box has no hover, pressed or focus look, and a disabled button is only faded to half
 * opacity. Jewel's buttons take each state's colours from their style.
 */
@Composable
private fun ButtonBox(
  onClick: () -> Unit, modifier: Modifier, enabled: Boolean, background: Color, border: Color,
  shape: Shape = RoundedCornerShape(4.dp), padding: Dp = 12.dp, content: @Composable () -> Unit,
) = Box(
  modifier.alpha(if (enabled) 1f else 0.5f).clip(shape).background(background, shape).border(1.dp, border, shape)
    .clickable(enabled = enabled, role = Role.Button, onClick = onClick).padding(horizontal = padding, vertical = padding / 3),
  contentAlignment = Alignment.Center,
) { content() }

/**
 * The fill and border colours are fixed and chosen only by isDark. Jewel's DefaultButton reads
 * them from the theme's default button style.
 */
@Composable
fun DefaultButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable () -> Unit) =
  ButtonBox(onClick, modifier, enabled, if (JewelTheme.isDark) Color(0xFF2E436E) else Color(0xFFD4E2FF), Color(0xFF3574F0), content = content)

@Composable
fun OutlinedButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable () -> Unit) =
  ButtonBox(onClick, modifier, enabled, Color.Transparent, JewelTheme.textAreaStyle.colors.border, content = content)

@Composable
fun IconButton(
  onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, focusable: Boolean = true,
  style: IconButtonStyle = IconButtonStyle(), content: @Composable () -> Unit,
) = ButtonBox(onClick, modifier.focusProperties { canFocus = focusable }, enabled, style.background, style.border, RoundedCornerShape(style.cornerSize), 2.dp, content)

@Composable
fun ActionButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable () -> Unit) =
  IconButton(onClick, modifier, enabled, content = content)

@Composable
fun IconActionButton(key: IconKey, onClick: () -> Unit, modifier: Modifier = Modifier, contentDescription: String? = null, iconSize: Size = Size(16)) =
  IconButton(onClick, modifier) { Icon(key, contentDescription, Modifier.size(iconSize.size.dp)) }

/** A toggle mark of the radio button size, filled while [on], before its label. */
@Composable
private fun ToggleRow(text: String, on: Boolean, markShape: Shape, modifier: Modifier, enabled: Boolean) {
  val metrics = JewelTheme.radioButtonStyle.metrics
  Row(modifier.alpha(if (enabled) 1f else 0.5f), Arrangement.spacedBy(metrics.iconContentGap), Alignment.CenterVertically) {
    // The mark is a plain bordered box that is filled while on, not Jewel's checkbox and radio
    // icons, so there is no check mark and no indeterminate, hover or focus look.
    Box(
      Modifier.size(metrics.radioButtonSize).border(1.dp, JewelTheme.textAreaStyle.colors.border, markShape).padding(4.dp)
        .background(if (on) JewelTheme.globalColors.text.normal else Color.Transparent, markShape)
    )
    Text(text)
  }
}

@Composable
fun CheckboxRow(text: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) =
  ToggleRow(text, checked, RoundedCornerShape(3.dp), modifier.toggleable(checked, enabled = enabled, role = Role.Checkbox, onValueChange = onCheckedChange), enabled)

@Composable
fun RadioButtonRow(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) =
  ToggleRow(text, selected, CircleShape, modifier.selectable(selected, enabled = enabled, role = Role.RadioButton, onClick = onClick), enabled)

@Composable
fun TextArea(state: TextFieldState, modifier: Modifier = Modifier, placeholder: (@Composable () -> Unit)? = null, undecorated: Boolean = false) {
  val colors = JewelTheme.textAreaStyle.colors
  val shape = RoundedCornerShape(4.dp)
  val style = JewelTheme.defaultTextStyle
  BasicTextField(
    state,
    if (undecorated) modifier else modifier.background(colors.background, shape).border(1.dp, colors.border, shape).padding(6.dp),
    textStyle = style,
    cursorBrush = SolidColor(style.color),
    decorator = { field ->
      Box {
        if (state.text.isEmpty() && placeholder != null) placeholder()
        field()
      }
    },
  )
}

@Composable
fun Divider(orientation: Orientation, modifier: Modifier = Modifier, color: Color = JewelTheme.textAreaStyle.colors.border, thickness: Dp = 1.dp) =
  Box(
    (if (orientation == Orientation.Horizontal) modifier.fillMaxWidth().height(thickness) else modifier.fillMaxHeight().width(thickness))
      .background(color)
  )

/** The host makes its spinner's frames on [dispatcher]; this one draws an arc. */
@Composable
fun CircularProgressIndicator(modifier: Modifier = Modifier, dispatcher: CoroutineDispatcher = Dispatchers.Default) {
  // The dispatcher argument is not used: the arc turns once a second on Compose's infinite
  // transition.
  val angle by rememberInfiniteTransition().animateFloat(0f, 360f, infiniteRepeatable(tween(1000, easing = LinearEasing)))
  val color = JewelTheme.globalColors.text.info
  Canvas(modifier.size(16.dp)) { drawArc(color, angle, 270f, false, style = Stroke(2.dp.toPx())) }
}

/** [content] with a vertical scrollbar for [scrollState] at its end. */
@Composable
fun VerticallyScrollableContainer(scrollState: LazyListState, content: @Composable () -> Unit) =
  Box {
    content()
    VerticalScrollbar(rememberScrollbarAdapter(scrollState), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
  }

/** The items of a [PopupMenu]; choosing one closes the menu. */
class MenuScope internal constructor(private val close: () -> Unit) {
  internal val items = mutableListOf<@Composable () -> Unit>()

  fun selectableItem(selected: Boolean, onClick: () -> Unit, enabled: Boolean = true, content: @Composable () -> Unit) {
    items += {
      Box(
        Modifier.fillMaxWidth().background(if (selected) JewelTheme.textAreaStyle.colors.border else Color.Transparent)
          .clickable(enabled) { onClick(); close() }
      ) { content() }
    }
  }
}

fun MenuScope.separator() {
  items += { Divider(Orientation.Horizontal, Modifier.padding(vertical = 4.dp)) }
}

/** A menu below its anchor, aligned to it by [horizontalAlignment]. */
@Composable
fun PopupMenu(
  onDismissRequest: () -> Boolean,
  horizontalAlignment: Alignment.Horizontal,
  modifier: Modifier = Modifier,
  popupProperties: PopupProperties = PopupProperties(focusable = true),
  content: MenuScope.() -> Unit,
) {
  val items = MenuScope { onDismissRequest() }.apply(content).items
  val style = JewelTheme.popupContainerStyle
  val shape = RoundedCornerShape(style.metrics.cornerSize)
  val position = object : PopupPositionProvider {
    // The menu is always placed at the anchor's bottom edge, and windowSize is not read, so a menu
    // near the window's edge is not moved or flipped to fit. Jewel's menus keep within the window.
    override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize) =
      IntOffset(anchorBounds.left + horizontalAlignment.align(popupContentSize.width, anchorBounds.width, layoutDirection), anchorBounds.bottom)
  }
  Popup(position, { onDismissRequest() }, popupProperties) {
    // No shadow is drawn, though the style carries a shadow colour and size; Jewel's popup
    // container draws one.
    Column(Modifier.background(style.colors.background, shape).border(1.dp, style.colors.border, shape).then(modifier)) { items.forEach { it() } }
  }
}

/**
 * Places a popup at its anchor's top-left corner moved by [offset]; [alignment] says on which side of that point it
 * lies (BottomStart: below it, extending to the end).
 */
@Composable
fun rememberPopupPositionProviderAtFixedPosition(offset: Offset, alignment: Alignment): PopupPositionProvider =
  remember(offset, alignment) {
    object : PopupPositionProvider {
      override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize): IntOffset {
        val side = alignment.align(IntSize.Zero, popupContentSize, layoutDirection)
        return anchorBounds.topLeft + offset.round() + IntOffset(-side.x, side.y - popupContentSize.height)
      }
    }
  }
