/*
 * Builds an onboarding page where the user picks how code context is shared: always, never, or ask
 * per project, with a per-project opt-in checkbox. A logo sits above a bordered box holding the
 * blurb and the three radio buttons, which share one ButtonGroup so only one can be selected. The
 * constructor first sets the starting selection and only then attaches listeners, so the starting
 * values are never reported. After that, each change reaches the caller through onSelectionChange
 * as a (mode, project sharing) pair. Listeners are registered with this panel as their Disposable
 * parent, which ties their lifetime to the panel.
 */
package com.android.studio.ml.bot.ui.onboarding.aida

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotProjectSettingsImpl.ProjectContextSharing
import com.android.studio.ml.bot.ui.VerticalListLayout
import com.android.studio.ml.bot.ui.onboarding.OnboardingBoxBorder
import com.android.studio.ml.util.ResponsiveJBLabel
import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.util.whenStateChanged
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.dsl.builder.IntelliJSpacingConfiguration
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.components.BorderLayoutPanel
import icons.SmlIcons
import org.jetbrains.annotations.Nls
import javax.swing.ButtonGroup
import javax.swing.JPanel
import javax.swing.SwingConstants

/**
 * Swing panel for choosing a context-sharing mode; reports each user change through
 * onSelectionChange.
 */
internal class OnboardingPage4Panel(
  initialContextSharingMode: ContextSharingMode,
  initialProjectSharing: ProjectContextSharing,
  private val onSelectionChange: (ContextSharingMode, ProjectContextSharing) -> Unit,
) : JPanel(), Disposable {
  private val logo =
    JBLabel(SmlIcons.BotAvatarLarge).apply {
      alignmentX = CENTER_ALIGNMENT
    }

  private val blurbLabel =
    ResponsiveJBLabel {
      border = JBUI.Borders.emptyBottom(10)
      setCopyable(true)
      setAllowAutoWrapping(true)
      setTextWithLinks(SmlBundle.message("sml.studiobot.onboarding.step4.blurb.html"))
    }

  private val dontShareRadioButton =
    JBRadioButton(SmlBundle.message("sml.studiobot.settings.codeSharing.neverShare.title.html"))
      .apply {
        isOpaque = false
      }

  private val dontShareInfo =
    createInfoLabel(wrapText("sml.studiobot.settings.codeSharing.neverShare.comment.html"))

  private val shareRadioButton =
    JBRadioButton(SmlBundle.message("sml.studiobot.settings.codeSharing.alwaysShare.title.html"))
      .apply {
        isOpaque = false
      }

  private val shareInfo =
    createInfoLabel(wrapText("sml.studiobot.settings.codeSharing.alwaysShare.comment.html"))

  private val askPerProjectRadioButton =
    JBRadioButton(
        SmlBundle.message("sml.studiobot.settings.codeSharing.askForEveryProject.title.html")
      )
      .apply {
        isOpaque = false
      }

  /**
   * Starts disabled and is enabled only while the ask-per-project option is selected.
   */
  private val optInThisProjectCheckBox =
    JBCheckBox(
        SmlBundle.message(
          "sml.studiobot.settings.codeSharing.askForEveryProject.useForThisProjectWithoutName.html"
        )
      )
      .apply {
        isOpaque = false
        isEnabled = false
      }

  private val boxContainer =
    JPanel().apply {
      layout = VerticalListLayout(8, this, false)
      border = OnboardingBoxBorder()

      // Grouping makes the buttons mutually exclusive, so selecting one fires a state change on
      // both the newly selected button and the one it replaced.
      ButtonGroup().run {
        add(shareRadioButton)
        add(askPerProjectRadioButton)
        add(dontShareRadioButton)
      }

      add(blurbLabel)

      add(
        BorderLayoutPanel(0, 8).apply {
          isOpaque = false
          addToTop(shareRadioButton)
          addToCenter(shareInfo)
        }
      )

      add(
        BorderLayoutPanel(0, 8).apply {
          isOpaque = false
          addToTop(askPerProjectRadioButton)
          addToCenter(optInThisProjectCheckBox)
          border = JBUI.Borders.emptyBottom(10)
        }
      )

      add(
        BorderLayoutPanel(0, 8).apply {
          isOpaque = false
          addToTop(dontShareRadioButton)
          addToCenter(dontShareInfo)
        }
      )
    }

  /**
   * JPanel's constructor calls updateUI before these properties are assigned, so this flag is
   * still false during that call and keeps updateIndents from reading unset fields.
   */
  private var isInitialized = false

  init {
    layout = VerticalListLayout(20, this, false)

    border = JBUI.Borders.emptyTop(72)

    add(logo)
    add(boxContainer)

    // Any mode not matched here leaves all three radio buttons unselected and the checkbox
    // disabled.
    when (initialContextSharingMode) {
      ContextSharingMode.AlwaysShare -> shareRadioButton.isSelected = true
      ContextSharingMode.NeverShare -> dontShareRadioButton.isSelected = true
      ContextSharingMode.AskPerProject -> {
        askPerProjectRadioButton.isSelected = true
        optInThisProjectCheckBox.isEnabled = true
      }
      else -> {}
    }
    // The checkbox state is restored in every mode, so it keeps the saved project choice even
    // while disabled.
    optInThisProjectCheckBox.isSelected = initialProjectSharing == ProjectContextSharing.OptedIn

    dontShareRadioButton.whenStateChanged(this) {
      // The deselected button also fires, so only the newly selected button reports; otherwise the
      // callback would run twice with conflicting modes.
      if (dontShareRadioButton.isSelected) {
        onSelectionChange(ContextSharingMode.NeverShare, ProjectContextSharing.Unknown)
      }
    }

    shareRadioButton.whenStateChanged(this) {
      if (shareRadioButton.isSelected) {
        onSelectionChange(ContextSharingMode.AlwaysShare, ProjectContextSharing.Unknown)
      }
    }

    askPerProjectRadioButton.whenStateChanged(this) {
      val selected = askPerProjectRadioButton.isSelected
      if (selected) {
        onSelectionChange(ContextSharingMode.AskPerProject, getCurrentProjectContextSharing())
      }
      // Runs on both selection and deselection, so the checkbox is disabled as soon as another
      // mode is picked.
      optInThisProjectCheckBox.isEnabled = selected
    }

    optInThisProjectCheckBox.whenStateChanged(this) {
      // The checkbox is only enabled in ask-per-project mode, so every user toggle reports that
      // mode with the new opt-in or opt-out value.
      onSelectionChange(ContextSharingMode.AskPerProject, getCurrentProjectContextSharing())
    }

    updateIndents()
    isInitialized = true
  }

  private fun createInfoLabel(@Nls text: String) =
    ResponsiveJBLabel {
      verticalTextPosition = SwingConstants.TOP
      setCopyable(true)
      setAllowAutoWrapping(true)
      setFontColor(UIUtil.FontColor.BRIGHTER)
      font = JBFont.medium()
      setTextWithLinks(text)
    }

  /**
   * Inserts the localized text for key into the wrapper message, so both info labels share the
   * same markup.
   */
  private fun wrapText(key: String): String {
    return SmlBundle.message("sml.studiobot.onboarding.step4.htmlWrapper", SmlBundle.message(key))
  }

  private fun getCurrentProjectContextSharing() =
    if (optInThisProjectCheckBox.isSelected) ProjectContextSharing.OptedIn
    else ProjectContextSharing.OptedOut

  /**
   * Has nothing of its own to release; the panel serves only as the parent Disposable for the
   * state listeners.
   */
  override fun dispose() = Unit

  override fun updateUI() {
    super.updateUI()
    if (isInitialized) updateIndents()
  }

  /**
   * Indents the info labels so their text lines up with the radio button text: the horizontal
   * indent plus the radio button's icon-to-text gap. The checkbox gets only the indent, because it
   * draws its own icon.
   */
  private fun updateIndents() {
    val indentWidth = IntelliJSpacingConfiguration().horizontalIndent
    val scaleOf1 = JBUIScale.scale(1) // Account for JBUI scaling factor.
    // iconTextGap is already scaled, while emptyLeft scales its argument again, so the gap is
    // first converted back to unscaled units. For example, at scale 2 a gap of 8 becomes 4, and
    // the resulting border is 2 × (indent + 4).
    val gap = shareRadioButton.iconTextGap / scaleOf1
    shareInfo.border = JBUI.Borders.emptyLeft(indentWidth + gap)
    optInThisProjectCheckBox.border = JBUI.Borders.emptyLeft(indentWidth)
    dontShareInfo.border = JBUI.Borders.emptyLeft(indentWidth + gap)
  }
}
