/*
 * Renders an onboarding step where the user picks how code context is shared: always, ask per
 * project (with a checkbox to opt the current project in or out), or never. The scaffolded wrapper
 * handles navigation and keeps Next disabled until the user has made at least one choice on this
 * page. The inner page holds no selection state of its own; it draws the current mode and project
 * setting passed in and reports every change through one callback carrying both values. Always and
 * never report ProjectContextSharing.Unknown, while ask-per-project keeps the given project
 * setting or sets it from the checkbox.
 */
package com.android.studio.ml.bot.ui.compose.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.android.studio.ml.SmlBundle.message
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotProjectSettingsImpl.ProjectContextSharing

import org.jetbrains.jewel.bridge.retrieveColorOrUnspecified
import org.jetbrains.jewel.bridge.small
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CheckboxRow
import org.jetbrains.jewel.ui.component.RadioButtonRow
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Typography
import org.jetbrains.jewel.ui.theme.radioButtonStyle

@Composable
internal fun OnboardingContextSharingPageWithScaffold(
  canGoForward: Boolean,
  canGoBackwards: Boolean,
  isLastPage: Boolean,
  contextSharingMode: ContextSharingMode,
  projectContextSharing: ProjectContextSharing,
  onBackClick: () -> Unit,
  onNextClick: () -> Unit,
  onSelectionChange: (ContextSharingMode, ProjectContextSharing) -> Unit,
  modifier: Modifier = Modifier,
) {
  // Starts false, so Next stays disabled even when a mode is already selected on entry; for
  // example, a passed-in AlwaysShare still needs one click. Being remembered, it survives
  // recomposition but resets if the page leaves the composition.
  var hasSelectedSharingMode by remember {
    mutableStateOf(false)
  }

  // Forward is allowed only when the caller permits it and a selection has happened, so a caller
  // passing true still gets false until the first click.
  OnboardingPageScaffold(
    canGoBackwards = canGoBackwards,
    canGoForward = canGoForward && hasSelectedSharingMode,
    isLastPage = isLastPage,
    onBackClick = onBackClick,
    onNextClick = onNextClick,
    modifier = modifier,
  ) {
    // Sets the flag before forwarding, so any click counts, even re-clicking the radio that is
    // already selected. Keyed on onSelectionChange so a new caller callback rebuilds the wrapper.
    val onChange =
      remember(onSelectionChange) {
        { newContextSharingMode: ContextSharingMode,
          newProjectContextSharing: ProjectContextSharing ->
          hasSelectedSharingMode = true
          onSelectionChange(newContextSharingMode, newProjectContextSharing)
        }
      }
    OnboardingContextSharingPage(
      contextSharingMode = contextSharingMode,
      projectContextSharing = projectContextSharing,
      onSelectionChange = onChange,
    )
  }
}

/**
 * Page that asks the user about how they want to handle sharing context.
 */
@Composable
internal fun OnboardingContextSharingPage(
  contextSharingMode: ContextSharingMode,
  projectContextSharing: ProjectContextSharing,
  modifier: Modifier = Modifier,
  onSelectionChange: (ContextSharingMode, ProjectContextSharing) -> Unit,
) {
  OnboardingBox(modifier) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
      Text(message("sml.studiobot.onboarding.step4.blurb.markdown"))

      val alwaysShareTitle = message("sml.studiobot.settings.codeSharing.alwaysShare.title.plaintext")
      val alwaysShareSelected = contextSharingMode == ContextSharingMode.AlwaysShare
      // Always-share reports Unknown, which discards any earlier per-project opt-in.
      val alwaysShareClick = remember(onSelectionChange) {
        { -> onSelectionChange(ContextSharingMode.AlwaysShare, ProjectContextSharing.Unknown) }
      }
      RadioButtonRow(
        text = alwaysShareTitle,
        selected = alwaysShareSelected,
        onClick = alwaysShareClick,
        modifier = Modifier.testTag("chat.onboarding.contextSharing.alwaysShareRadio"),
      )

      val commentColor = retrieveColorOrUnspecified("Label.infoForeground")
      val radioButtonMetrics = JewelTheme.radioButtonStyle.metrics
      // Radio icon width plus its gap, so the comment lines and the checkbox line up with the
      // radio label text rather than the icon.
      val indentSize = radioButtonMetrics.radioButtonSize.width + radioButtonMetrics.iconContentGap

      Text(
        text = message("sml.studiobot.settings.codeSharing.alwaysShare.comment.markdown"),
        modifier = Modifier.padding(start = indentSize),
        color = commentColor,
        style = Typography.small(),
      )

      val askPerProjectTitle = message("sml.studiobot.settings.codeSharing.askForEveryProject.title.plaintext")
      val askPerProjectSelected = contextSharingMode == ContextSharingMode.AskPerProject
      // Also keyed on projectContextSharing because the lambda captures it; without that key,
      // choosing ask-per-project could report a stale project value.
      val askPerProjectClick = remember(onSelectionChange, projectContextSharing) {
        { -> onSelectionChange(ContextSharingMode.AskPerProject, projectContextSharing) }
      }
      RadioButtonRow(
        text = askPerProjectTitle,
        selected = askPerProjectSelected,
        onClick = askPerProjectClick,
        modifier = Modifier.testTag("chat.onboarding.contextSharing.askForEveryProjectRadio"),
      )

      val useForThisProjectText =
        message("sml.studiobot.settings.codeSharing.askForEveryProject.useForThisProjectWithoutName.plaintext")
      // Only OptedIn shows as checked; both Unknown and OptedOut show unchecked.
      val useForThisProjectChecked = projectContextSharing == ProjectContextSharing.OptedIn
      // Under the other two modes the checkbox stays visible but disabled.
      val useForThisProjectEnabled = contextSharingMode == ContextSharingMode.AskPerProject
      val colorModifier = Modifier.padding(start = indentSize)
      val checkboxModifier =
          colorModifier.testTag("chat.onboarding.contextSharing.optProjectInCheckbox")
      // Reports AskPerProject together with the project value: true maps to OptedIn and false to
      // OptedOut. After a toggle the project value is no longer Unknown until an always- or
      // never-share click resets it.
      val useForThisProjectChange = remember(onSelectionChange) {
        { newState: Boolean ->
          onSelectionChange(
            ContextSharingMode.AskPerProject,
            if (newState) ProjectContextSharing.OptedIn else ProjectContextSharing.OptedOut,
          )
        }
      }
      CheckboxRow(
        text = useForThisProjectText,
        checked = useForThisProjectChecked,
        onCheckedChange = useForThisProjectChange,
        modifier = checkboxModifier,
        enabled = useForThisProjectEnabled,
      )

      val neverShareTitle = message("sml.studiobot.settings.codeSharing.neverShare.title.plaintext")
      val neverShareSelected = contextSharingMode == ContextSharingMode.NeverShare
      // Never-share also resets the project setting to Unknown, like always-share.
      val neverShareClick = remember(onSelectionChange) {
        { -> onSelectionChange(ContextSharingMode.NeverShare, ProjectContextSharing.Unknown) }
      }
      RadioButtonRow(
        text = neverShareTitle,
        selected = neverShareSelected,
        onClick = neverShareClick,
        modifier = Modifier.testTag("chat.onboarding.contextSharing.neverShareRadio"),
      )

      Text(
        text = message("sml.studiobot.settings.codeSharing.neverShare.comment.plaintext"),
        modifier = Modifier.padding(start = indentSize),
        color = commentColor,
        style = Typography.small(),
      )
    }
  }
}
