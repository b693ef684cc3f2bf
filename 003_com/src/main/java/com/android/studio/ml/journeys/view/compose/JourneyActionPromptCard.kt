/*
 * Draws one editable action prompt row of the journey editor and the small popups it opens. The
 * row lays out, left to right, a line number, a test status icon, a vertical divider, a drag
 * handle, the prompt text area, a context menu button and, when artifacts carry a screenshot, a
 * thumbnail that opens a results carousel. The text area reports its measured height into a
 * remembered state that the divider reads, so the divider follows the text as it grows. One
 * FocusRequester is shared by the drag handle, the menu button and the text area, so clicking
 * either icon focuses the prompt text. The line number is given a fixed width, measured from the
 * digit count of the total line count, so every row's number column lines up.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.android.studio.ml.journeys.JourneyMenuItemData
import com.android.studio.ml.journeys.TestStatus
import com.android.studio.ml.journeys.view.composableutils.HeightAutoSizingTextArea
import com.android.studio.ml.journeys.view.composableutils.ShowOrHideComponentWithSpace
import com.android.studio.ml.journeys.view.composableutils.TextLayoutResultProvider
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.JourneyActionArtifacts
import com.android.tools.idea.testartifacts.instrumented.testsuite.view.Carousel
import com.android.tools.idea.testartifacts.instrumented.testsuite.view.JourneyScreenshot
import com.android.tools.idea.testartifacts.instrumented.testsuite.view.JourneysResultsViewCompact
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace

import org.jetbrains.jewel.foundation.ExperimentalJewelApi
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.OverrideDarkMode
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.PopupMenu
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.rememberPopupPositionProviderAtFixedPosition
import org.jetbrains.jewel.ui.component.separator
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.popupContainerStyle
import org.jetbrains.jewel.ui.theme.textFieldStyle
import org.jetbrains.jewel.ui.util.isDark

import kotlin.math.abs
import kotlin.math.log10

import unnamed.insetBorderForDebugging

/**
 * A single action prompt row of the journey editor: line number, test result, drag handle,
 * editable prompt text, context menu and an optional screenshot thumbnail.
 */
@Suppress("DEPRECATION")
@Composable
fun JourneyActionPromptCard(
  modifier: Modifier = Modifier,
  journeyEditorStyling: JourneyEditorStyling,
  textState: TextFieldState,
  testStatus: TestStatus,
  actionPromptIndex: Int? = null,
  actionPromptCount: Int? = null,
  showTestScreenshot: Boolean = false,
  artifactsList: List<JourneyActionArtifacts> = emptyList<JourneyActionArtifacts>(),
  focusRequester: FocusRequester,
  isHovered: Boolean,
  hasFocus: Boolean,
  isDraggable: Boolean,
  menuItems: List<JourneyMenuItemData>?,
  onTextLayout: ((TextLayoutResultProvider) -> Unit)? = null,
) {
  val log =
    withPrefix(
      Logger.getInstance("JourneyActionPromptCard"),
      mapOf("actionPromptIndex" to (actionPromptIndex?.toString() ?: "<none>")),
    )

  // The icons get 1dp more top padding than the line number to sit level with the text baseline.
  val rowTopPadding = 3.dp
  val rowTopIconPadding = 4.dp
  // The two background checks exclude each other, so at most one applies. A focused row shows the
  // focus colour even when empty. Only an unfocused row with empty text gets the error colour.
  Row(
    modifier = modifier.fillMaxWidth().insetBorderForDebugging()
      .then(if(hasFocus) Modifier.background(journeyEditorStyling.actionCard.backgroundColorWhenFocussed) else Modifier)
      .then(if(!hasFocus && textState.text.isEmpty()) Modifier.background(journeyEditorStyling.actionCard.emptyPromptErrorBackgroundColor) else Modifier)
      .testTag("JourneyEditor.action.root"),
    verticalAlignment = Alignment.CenterVertically,

  ) {
    // Line Number
    LineNumber(
      modifier = Modifier
        .padding(start = 4.dp, top = rowTopPadding, end = 4.dp)
        .insetBorderForDebugging()
        .alignByBaseline(),
      journeyEditorStyling = journeyEditorStyling,
      lineNumber = (actionPromptIndex ?: 0) + 1,
      totalLineCount = actionPromptCount ?: 1
    )

    // Test Result Icon
    TestResultIcon(
      modifier = Modifier.padding(
        start = 0.dp,
        top = rowTopIconPadding,
        end = 4.dp
      )
        .insetBorderForDebugging()
        .alignByBaseline(), testStatus = testStatus,
    )


    // Divider - vertical, its height follows the measured height of the prompt text
    val rowHeight = remember { mutableStateOf(20.dp) }
    // Captured here because onSizeChanged runs outside composition and needs the density to turn
    // pixels into dp.
    val density = LocalDensity.current
    // Runs on every recomposition of the row, including each one caused by a new rowHeight.
    log.trace { "Height of vertical divider: ${rowHeight.value}" }
    // Takes the initial 20dp until the text area is first measured; after that its height is
    // whatever onSizeChanged last wrote into rowHeight.
    Divider(
      orientation = Orientation.Vertical,
      modifier = Modifier.padding(top = 0.dp).height(rowHeight.value).insetBorderForDebugging(),
      color = journeyEditorStyling.toolbar.horizontalDividerColor,
      thickness = 1.dp
    )


    // Drag icon
    DragDropIconOrSpacer(
      modifier = Modifier
        .padding(top = rowTopIconPadding)
        .insetBorderForDebugging()
        .alignByBaseline(),
      showDragDropIcon = isHovered && isDraggable,
      focusRequester = focusRequester
    )

    // weight(1f) gives the text all width the fixed-size siblings leave, with a floor of 100dp.
    // Each size change writes into rowHeight, which recomposes the divider at the new height.
    ActionPromptText(
      modifier = Modifier.weight(1f).insetBorderForDebugging().alignByBaseline().widthIn(min = 100.dp).testTag("JourneyEditor.action.textInput").onSizeChanged { rowBounds ->
        log.trace { "Size of ActionPrompt row changed to: $rowBounds" }
        // Adds 6dp to the measured height. For example, a 40px-tall text at density 2 gives 20dp +
        // 6dp = 26dp of divider.
        rowHeight.value = with(density) { rowBounds.height.toDp() } + 6.dp
      },
      textState = textState,
      focusRequester = focusRequester,
      onTextLayout = onTextLayout
    )
    // The menu button appears on focus or hover, but never for rows that are not draggable.
    ContextMenu(
      modifier = Modifier
        .padding(top = rowTopIconPadding,  end = 16.dp)
        .insetBorderForDebugging()
        .alignByBaseline(),
      showIcon = (hasFocus || isHovered) && isDraggable,
      focusRequester = focusRequester,
      menuItems = menuItems
    )

    // Both the flag and a non-empty list are required. ScreenshotThumbnail itself also draws
    // nothing when no artifact has a screenshot.
    if(showTestScreenshot && artifactsList.isNotEmpty()) {
      ScreenshotThumbnail(
        modifier = Modifier.align(Alignment.CenterVertically)
          .padding(top = 2.dp)
          .padding(end = 20.dp)
          .alignByBaseline(),
        artifacts = artifactsList
      )
    }
  }
}


/**
 * Both branches use the same 16dp base modifier, so hovering in and out does not shift the prompt
 * text sideways. Clicking the handle only moves focus to this row's text area.
 */
@Composable
private fun DragDropIconOrSpacer(
  modifier: Modifier = Modifier,
  showDragDropIcon: Boolean,
  focusRequester: FocusRequester
) {

  val baseModifier = modifier.size(16.dp).padding(end = 0.dp)

  when (showDragDropIcon) {
    true -> IconButton(
      onClick = { focusRequester.requestFocus() },
      modifier = baseModifier.testTag("JourneyEditor.action.dragAndDrop"),
      style = ComposeJourneysUtil.rememberBorderlessIconButtonStyle(),
      content = {
        Box(contentAlignment = Alignment.Center) {
          Icon(
            key = AllIconsKeys.Toolwindows.ToolWindowListDragAndHandle,
            contentDescription = "Drag and Drop",
            tint = Color.White,
          )
        }
      }
    )

    // Keep spacing to ensure consistency of UI regardless of show/hide icon
    false -> Spacer(modifier = baseModifier)

  }
}

/**
 * Keeps its own open/closed state per card. The button opens the menu, and the popup's dismiss
 * callback closes it again.
 */
@Composable
private fun ContextMenu(
  modifier: Modifier = Modifier,
  showIcon: Boolean,
  focusRequester: FocusRequester,
  menuItems: List<JourneyMenuItemData>?,
) {
  // Survives recomposition, so the menu stays open until a dismiss request resets it to false.
  var contextMenuOpen by remember { mutableStateOf(false) }
  Box(
    modifier = modifier,
    contentAlignment = Alignment.TopStart
  ) {
    ShowOrHideComponentWithSpace(
      show = showIcon,
      modifier = Modifier.size(16.dp)
    ){
      // The popup is only composed while the flag is true; it is not focusable, so focus stays in
      // the editor while the menu is open.
      if(contextMenuOpen) {
        // Jewel Context menu
        PopupMenu(
          onDismissRequest = {
            contextMenuOpen = false
            true
          },
          horizontalAlignment = Alignment.End,
          modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp).testTag("JourneyEditor.action.contextMenu.popUp"),
          popupProperties = PopupProperties(focusable = false)
        ) {

          // A null item list still opens the popup, but with no entries.
          if(menuItems != null) {
            menuItems.forEach { menuItem ->
              selectableItem(
                selected = false,
                onClick = menuItem.onClick,
                enabled = menuItem.enabled
              ) {
                ActionMenuItem(
                  key = menuItem.iconKey,
                  menuText = menuItem.menuText,
                  placeholderText = menuItem.placeholderText,
                  isEnabled = menuItem.enabled
                )
              }
              // The separator follows the flagged item, whatever its position in the list.
              if(menuItem.addSeparatorAfter) {
                separator()
              }
            }
          }
        }
      }

      // The button itself is not focusable. Its click first moves focus to the prompt text area
      // and then opens the menu.
      IconButton(
        onClick = {
          focusRequester.requestFocus()
          contextMenuOpen = true
        },
        modifier = Modifier
          .size(16.dp)
          .testTag("JourneyEditor.action.contextMenu.button"),
        focusable = false,
        style = ComposeJourneysUtil.rememberBorderlessIconButtonStyle(),
        content = {
          Box(contentAlignment = Alignment.Center) {
            Icon(
              key = AllIconsKeys.Vcs.MoreVertical,
              contentDescription = "Context Menu",
              tint = Color.White,
            )
          }
        }
      )
    }
  }
}

/**
 * Each entry has a fixed 213x24dp size. The menu text takes the spare width through weight(1f),
 * which pushes the optional placeholder text to the right edge.
 */
@Composable
private fun ActionMenuItem(
  key: IconKey,
  menuText: String,
  placeholderText: String? = null,
  isEnabled: Boolean
) {
  Row(
    modifier = Modifier.size(
      width = 213.dp,
      height = 24.dp
    ).padding(horizontal = 8.dp, vertical = 4.dp),
    verticalAlignment = Alignment.Top
  ) {
    Icon(
      key = key,
      contentDescription = null,
      modifier = Modifier.padding(end = 6.dp)
    )

    // Disabled items reuse the text field placeholder colour so they look greyed out.
    val color = if (isEnabled) {
      JewelTheme.defaultTextStyle.color
    } else {
      JewelTheme.textFieldStyle.colors.placeholder
    }

    Text(
      text = menuText,
      modifier = Modifier.widthIn(min = 108.dp).weight(1f),
      color = color
    )

    // The trailing text is drawn only when provided, always in the placeholder colour regardless
    // of isEnabled.
    if (placeholderText != null) {
      Text(color = JewelTheme.textFieldStyle.colors.placeholder, text = placeholderText)
    }
  }
}


/**
 * Wraps the auto-sizing text area. It chooses between the hint and the error placeholder from the
 * focus history, routes Tab to focus traversal, and forwards layout results to the caller.
 */
@Composable
private fun ActionPromptText(
  modifier: Modifier = Modifier,
  textState: TextFieldState,
  focusRequester: FocusRequester,
  onTextLayout: ((TextLayoutResultProvider) -> Unit)? = null
) {
  // Null means the field has not held focus yet. The error placeholder appears only after focus has
  // been reported lost, so a freshly added empty line still shows the guiding hint.
  var hasFocus by remember { mutableStateOf<Boolean?>(null) }
  val focusManager = LocalFocusManager.current
  Column(
    modifier = modifier,
    verticalArrangement = Arrangement.spacedBy(space = 12.dp, alignment = Alignment.Top)
  ) {

    // The text area grows with its content between 16dp and 200dp, animating each size change with
    // a stiff spring. The focusRequester attached here is the one the row's icon buttons call.
    val textAreaModifier = Modifier
      .heightIn(min = 16.dp, max = 200.dp)
      .widthIn(min = 30.dp)
      .animateContentSize(animationSpec = spring(stiffness = Spring.StiffnessHigh), alignment = Alignment.BottomCenter)
      .focusRequester(focusRequester)
      .onFocusChanged {
        // While hasFocus is null, focus-loss events are ignored, so the value stays null until the
        // first gain. For example, the sequence null, then lost, stays null; null, then gained,
        // becomes true; a later loss then becomes false.
        if (hasFocus != null || it.hasFocus) hasFocus = it.hasFocus
      }
      // Tab and Shift+Tab move the focus, as in the other fields, instead of typing a tab.
      .onPreviewKeyEvent {
        // Returning false for other keys lets the text field handle them as normal typing.
        if (it.key != Key.Tab) return@onPreviewKeyEvent false
        // Only KeyDown moves focus, and only once per press; Shift picks the previous field.
        if (it.type == KeyEventType.KeyDown) focusManager.moveFocus(if (it.isShiftPressed) FocusDirection.Previous else FocusDirection.Next)
        // Consuming both KeyDown and KeyUp keeps the text field from ever inserting a tab
        // character.
        true
      }

    // The placeholder condition hasFocus != false shows the hint both before any focus and while
    // focused. The error wording appears only after focus has once been held and then lost.
    HeightAutoSizingTextArea(
      textFieldState = textState,
      style = ComposeJourneysUtil.rememberBorderlessTextAreaStyle(),
      placeholderText = {
        if(hasFocus != false) {
          Text(fontStyle = FontStyle.Italic, text = "Write an action or assertion such as \"tap on.. \" or \"verify that ...\"")
        } else {
          Text(fontStyle = FontStyle.Italic, text = "Write a valid action, or delete this line")
        }
      },
      modifier = textAreaModifier,
      onTextLayout = { textLayoutResult ->
        if(onTextLayout != null) {
          // A new provider wraps every layout result, and only when the caller supplied a
          // callback.
          onTextLayout(TextLayoutResultProvider(textLayoutResult))
        }
      }
    )
  }
}

/**
 * Small clickable thumbnail of the last screenshot among the artifacts; clicking it toggles a popup with all results.
 */
@Composable
private fun ScreenshotThumbnail(
  modifier: Modifier = Modifier,
  artifacts: List<JourneyActionArtifacts> = emptyList(), // supports list as there could be more than one screenshot
) {
  // Picks the last artifact that has a screenshot, skipping those without one. If none has a
  // screenshot, the function returns before drawing anything.
  val path = artifacts.mapNotNull { it.screenshotImage }.lastOrNull() ?: return // no screenshot to show - return nothing

  var showResultsPopup by remember { mutableStateOf(false) }

  Box(
    modifier = modifier,
    contentAlignment = Alignment.TopStart
  ) {
    JourneyScreenshot(
      modifier = Modifier.heightIn(max = 20.dp).widthIn(max = 20.dp).clickable {
        // Each click flips the popup, so a second click on the thumbnail closes it.
        showResultsPopup = !showResultsPopup
      },
      path
    )

    if (showResultsPopup) {
      // The popup's dismiss request only closes it; it never reopens it.
      ResultsPopup(artifacts, { showResultsPopup = false} )
    }
  }
}
/**
 * Shows every artifact in a carousel inside a popup styled like a Jewel popup container: shadow,
 * background, 0.5dp border, and at most 500x250dp. The popup is not focusable.
 */
@OptIn(ExperimentalJewelApi::class)
@Composable
private fun ResultsPopup(
  artifacts: List<JourneyActionArtifacts> = emptyList(), // supports list as there could be more than one screenshot
  onDismissRequest: (() -> Unit)?
) {

  // Converts the 16dp vertical offset to pixels, because Offset is expressed in pixels.
  val density = LocalDensity.current
  Popup(
    popupPositionProvider = rememberPopupPositionProviderAtFixedPosition(
      offset = Offset(
        x = 0f,
        y = with(density){16.dp.toPx()}
      ),
      alignment = Alignment.BottomStart
    ),
    onDismissRequest = onDismissRequest,
    properties = PopupProperties(focusable = false)
  ) {
        val containerStyle = JewelTheme.popupContainerStyle
        // The dark mode flag is derived from the brightness of the popup background, so content
        // inside matches the popup rather than the surrounding editor.
        val darkMode = containerStyle.colors.background.isDark()

        OverrideDarkMode(
          darkMode = darkMode
        ) {
          Box(
            modifier = Modifier
              .shadow(
                elevation = containerStyle.metrics.shadowSize,
                shape = RoundedCornerShape(containerStyle.metrics.cornerSize),
                ambientColor = containerStyle.colors.shadow,
                spotColor = Color.Transparent,
              )
              .background(
                color = containerStyle.colors.background,
                shape = RoundedCornerShape(containerStyle.metrics.cornerSize),
              )
              .border(
                width = 0.5.dp,
                color = containerStyle.colors.border,
                shape = RoundedCornerShape(containerStyle.metrics.cornerSize),
              )
              .widthIn(max = 500.dp)
              .heightIn(max = 250.dp),
            contentAlignment = Alignment.TopStart // this leaves the immediate popup content on top
          ) {
            val listState = rememberLazyListState()
            // The carousel has one entry per artifact. Each is drawn compactly with its own index,
            // the total count, and no timestamps.
            Carousel(
              modifier = Modifier.fillMaxSize(),
              items = artifacts.size,
              listState = listState,
              contentPadding = null,
              itemWidthFraction = 1,
            ) { itemIndex ->
              val artifact = artifacts[itemIndex]
              JourneysResultsViewCompact(
                modifier = Modifier.fillMaxHeight(),
                artifacts = artifact,
                displayIndex = itemIndex,
                artifactsListSize = artifacts.size,
                showTimestamps = false
              )
            }
          }
        }

  }
}


@Composable
private fun LineNumber(
  modifier: Modifier,
  journeyEditorStyling: JourneyEditorStyling,
  lineNumber: Int,
  totalLineCount: Int) {

  val maxNumberArea = countDigitsByLog(totalLineCount)
  val fontStyle =
    JewelTheme.editorTextStyle.copy(color = journeyEditorStyling.actionCard.lineNumbersColor)

  val textWidth = measureTextWidth(text = "0".repeat(maxNumberArea), style = fontStyle)

  Text(
    modifier = modifier.width(textWidth),
    text = lineNumber.toString(),
    textAlign = TextAlign.End,
    style = fontStyle
  )
}

/**
* Counts the decimal digits of a number using its base 10 logarithm
**/
fun countDigitsByLog(number: Int): Int {
  // Zero needs its own case because log10(0) is negative infinity.
  if (number == 0) return 1 // Special case for 0
  // abs handles negatives. For example, 999 gives log10 ≈ 2.9996, floored to 2, plus 1, which is
  // 3. And 1000 gives exactly 3, plus 1, which is 4.
  return kotlin.math.floor(log10(abs(number).toDouble())).toInt() + 1
}

/**
 * Only the measurer is remembered; the text is measured again on every recomposition with the
 * given style.
 */
@Composable
fun measureTextWidth(text: String, style: TextStyle): Dp {
  val textMeasurer = rememberTextMeasurer()
  val density = LocalDensity.current

  // Caps the measured width at 300dp, so longer text wraps and reports at most that width.
  val maxWidth = with(density) {300.dp.roundToPx() }

  // Measure the text
  val textLayoutResult = textMeasurer.measure(
    text = AnnotatedString(text),
    style = style,
    constraints = Constraints(maxWidth = maxWidth),
  )

  // Convert pixel width to dp width
  return with(density) {
    // Converts the measured pixel width to dp with the current density, so callers can pass it
    // straight to Modifier.width.
    textLayoutResult.size.width.toDp()
  }
}
