/*
 * Shows a code-sharing choice as three mutually exclusive radio buttons, and each selection is
 * written straight into app-level settings. The per-project option also drives a check box that
 * writes project-level settings. Every button listener emits true on canProceed, which starts
 * false, so the page can continue once any option has been chosen. All listeners are registered
 * against a child disposable tied to the parent. The init block builds the layout and then
 * schedules a deferred re-set of the blurb text to force it to be laid out again.
 */
package com.android.studio.ml.bot.ui.onboarding

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.SmlBundle.message
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettingsImpl.ProjectContextSharing
import com.android.studio.ml.bot.ui.VerticalListLayout
import com.android.studio.ml.util.ResponsiveJBLabel
import com.android.studio.ml.util.revalidateAndRepaint
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.observable.util.whenStateChanged
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBRadioButton
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.components.BorderLayoutPanel
import javax.swing.ButtonGroup
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.border.Border
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jetbrains.annotations.Nls

/** Onboarding page that lets the user choose how code is shared. */
@Suppress("UnstableApiUsage")
@StabilityInferred(parameters = 0)
class OnboardingPage4(parentDisposable: Disposable, project: Project) :
  JPanel(), OnboardingPage {
  /**
   * Registered under parentDisposable, so the listeners attached to it are released when this page
   * or its parent is disposed.
   */
  private val disposable = Disposer.newDisposable("OnboardingPage4").also { Disposer.register(parentDisposable, it) }
  /**
   * Starts false and is only ever set to true here; nothing in this class resets it.
   */
  internal val _canProceed = MutableStateFlow(false)
  override val canProceed: StateFlow<Boolean> = _canProceed.asStateFlow()

  private val blurbLabel = ResponsiveJBLabel {
    border = JBUI.Borders.emptyBottom(10)
    setCopyable(true)
    setAllowAutoWrapping(true)
    setTextWithLinks(message("sml.studiobot.onboarding.step4.blurb.html"))
  }

  internal val studioBotAppSettings: StudioBotAppSettings = service<StudioBotAppSettings>()
  internal val studioBotProjectSettings: StudioBotProjectSettings = project.service<StudioBotProjectSettings>()

  /** "Never share" radio button */
  private val dontShareRadioButton = JBRadioButton(message("sml.studiobot.settings.codeSharing.neverShare.title.html")).apply {
    // whenStateChanged fires on both selection and deselection, so the isSelected check limits the
    // write to the newly selected button.
    whenStateChanged(disposable) {
      if (isSelected) {
        studioBotAppSettings.contextSharingMode = ContextSharingMode.NeverShare
        _canProceed.tryEmit(true)
      }
    }
    isOpaque = false
  }

  /** Secondary text info for the "Never share" radio button. */
  @Suppress("HardCodedStringLiteral")
  private val dontShareInfo = run {
    val dontShareText =
      wrapText("sml.studiobot.settings.codeSharing.neverShare.comment.html")

    // Indents the detail text 23 pixels relative to its radio button.
    createInfoLabel(dontShareText, JBUI.Borders.emptyLeft(23))
  }

  /** "Always share" radio button */
  private val shareRadioButton = JBRadioButton(message("sml.studiobot.settings.codeSharing.alwaysShare.title.html")).apply {
    whenStateChanged(disposable) {
      if (isSelected) {
        studioBotAppSettings.contextSharingMode = ContextSharingMode.AlwaysShare
        _canProceed.tryEmit(true)
      }
    }
    isOpaque = false
  }

  /** Secondary text info for the "Always share" radio button. */
  @Suppress("HardCodedStringLiteral")
  private val shareInfo = run {
    val shareText =
      wrapText("sml.studiobot.settings.codeSharing.alwaysShare.comment.html")

    // Same 23-pixel indent, plus 8 pixels below to separate it from the next option.
    createInfoLabel(shareText, JBUI.Borders.empty(0, 23, 8, 0))
  }

  /** "Ask me for every project" radio button */
  private val askPerProjectRadioButton = JBRadioButton(message("sml.studiobot.settings.codeSharing.askForEveryProject.title")).apply {
    // Unlike the other two, this listener acts on deselection too. Leaving this option disables
    // the check box and resets project sharing to Unknown, so a per-project answer doesn't outlive
    // the mode that asked for it.
    whenStateChanged(disposable) {
      if (isSelected) {
        studioBotAppSettings.contextSharingMode = ContextSharingMode.AskPerProject
        // Refers to a field declared further down. This works because the lambda runs only on a
        // later state change, after construction has finished.
        optInThisProjectCheckBox.isEnabled = true
        // Writes the box's current state on selection, so an unchecked box records OptedOut
        // immediately rather than leaving the project undecided.
        setPerProjectOptIn(optInThisProjectCheckBox.isSelected)
      }
      else {
        optInThisProjectCheckBox.isEnabled = false
        studioBotProjectSettings.setProjectContextSharing(ProjectContextSharing.Unknown)
      }
      // Emitted on both branches, so canProceed becomes true even during deselection.
      _canProceed.tryEmit(true)
    }
    isOpaque = false
  }

  /**
   * "Share things for this project..." check box which is only enabled when
   * "Ask me for every project" is enabled.
   */
  internal val optInThisProjectCheckBox = JBCheckBox(
    message("sml.studiobot.settings.codeSharing.askForEveryProject.useForThisProjectWithoutName")
  ).apply {
    // Each toggle persists OptedIn or OptedOut at once. The box can only be clicked while enabled,
    // which means only under the per-project mode.
    whenStateChanged(disposable) {
      setPerProjectOptIn(this.isSelected)
    }

    isOpaque = false
    border = JBUI.Borders.emptyLeft(20)
    // Starts disabled; only the per-project radio listener enables it.
    isEnabled = false
  }

  /** Called when the per-project choice changes to update the persistent state. */
  private fun setPerProjectOptIn(optedIn: Boolean) {
    studioBotProjectSettings.setProjectContextSharing(
      if (optedIn) ProjectContextSharing.OptedIn else ProjectContextSharing.OptedOut)
  }

  private fun createInfoLabel(@Nls text: String, labelBorder: Border) =
    ResponsiveJBLabel {
      border = labelBorder
      verticalTextPosition = SwingConstants.TOP
      setCopyable(true)
      setAllowAutoWrapping(true)
      setFontColor(UIUtil.FontColor.BRIGHTER)
      font = JBFont.medium()
      setTextWithLinks(text)
    }

  /**
   * The key's message is resolved first and then substituted into the wrapper template, so both
   * strings come from the bundle.
   */
  private fun wrapText(key: String): String =
    message("sml.studiobot.onboarding.step4.htmlWrapper", message(key))

  init {
    layout = VerticalListLayout(8, this, false)
    border = OnboardingBoxBorder()

    // The group makes selection exclusive. Nothing is preselected, so canProceed stays false until
    // the user picks an option.
    ButtonGroup().apply {
      add(shareRadioButton)
      add(askPerProjectRadioButton)
      add(dontShareRadioButton)
    }

    add(blurbLabel)

    // Each option panel stacks its button above its detail with an 8-pixel vertical gap.
    add(BorderLayoutPanel(/*hgap=*/0, /*vgap=*/8).apply {
      isOpaque = false
      addToTop(shareRadioButton)
      addToCenter(shareInfo)
    })

    // The per-project option shows the check box in place of a detail label.
    add(BorderLayoutPanel(/*hgap=*/0, /*vgap=*/8).apply {
      isOpaque = false
      addToTop(askPerProjectRadioButton)
      addToCenter(optInThisProjectCheckBox)
      border = JBUI.Borders.emptyBottom(10)
    })

    add(BorderLayoutPanel(/*hgap=*/0, /*vgap=*/8).apply {
      isOpaque = false
      addToTop(dontShareRadioButton)
      addToCenter(dontShareInfo)
    })

    // Re-set the blurb text later so that it is laid out again
    ApplicationManager.getApplication().invokeLater {
      val text = blurbLabel.text
      // Clearing the text first makes the following assignment a real change to the label.
      blurbLabel.text = ""
      blurbLabel.text = text
      blurbLabel.revalidateAndRepaint()
    }
  }

  /**
   * Disposing the child here releases the state-change listeners early; it would otherwise go with
   * the parent.
   */
  override fun dispose() {
    disposable.dispose()
  }
}
