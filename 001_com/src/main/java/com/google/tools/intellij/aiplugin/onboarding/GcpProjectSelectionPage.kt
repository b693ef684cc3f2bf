/*
 * Builds the Swing onboarding panel where the user picks a cloud project, then optionally turns on
 * the API for that project in the background. Clicking the select button or a link in
 * selectProjectSubText runs the project chooser. The page then reads back the project id now
 * stored in settings and swaps the button and its subtext for a label naming the project. When
 * shouldEnableApi is set and an id exists, it starts enableAPI. Enablement failures become an
 * error notification posted on the Swing event thread.
 */
package com.google.tools.intellij.aiplugin.onboarding

import com.android.studio.ml.ModelError
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.cloud.developerexperience.cloudcode.intellij.auth.GoogleLoginService
import com.google.common.annotations.VisibleForTesting
import com.google.tools.intellij.aiplugin.SmlIjBundle.message
import com.google.tools.intellij.aiplugin.action.SelectGcpProjectAction
import com.google.tools.intellij.aiplugin.enablement.AiPluginApiEnablementService
import com.google.tools.intellij.aiplugin.notification.AiPluginNotificationService
import com.google.tools.intellij.aiplugin.oauth.AiPluginLoginService
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.ui.BrowserHyperlinkListener
import com.intellij.ui.components.JBLabel
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.HTMLEditorKitBuilder
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import icons.SmlIcons
import javax.swing.JButton
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.SwingUtilities
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

class GcpProjectSelectionPage(val project: Project, val shouldEnableApi: Boolean) : BaseOnboardingPage(), CoroutineScope by MainScope() {

  @VisibleForTesting
  val selectedProjectLabel = JBLabel("", SmlIcons.Success, JLabel.LEFT).apply {
    iconTextGap = JBUIScale.scale(6)
    isVisible = false
  }

  private val logger = Logger.getInstance(GcpProjectSelectionPage::class.java)
  @VisibleForTesting
  val selectProjectButton = JButton(message("aiplugin.onboarding.gcpProject.select")).apply { isOpaque = false }
  val signOutButton = JButton(message("aiplugin.onboarding.gcpProject.signOut")).apply { isOpaque = false }

  val subtextLabel = JEditorPane().apply {
    isEditable = false
    isOpaque = false
    font = JBFont.label().deriveFont(JBFont.ITALIC)
    border = JBUI.Borders.emptyTop(10)
    addHyperlinkListener(BrowserHyperlinkListener.INSTANCE)
    editorKit = HTMLEditorKitBuilder.simple()
    text = message("aipligin.onboarding.gcpProject.intro.subtext.html")
  }

  val selectProjectSubText = JEditorPane().apply {
    isEditable = false
    isOpaque = false
    font = JBFont.label().deriveFont(JBFont.ITALIC)
    border = JBUI.Borders.emptyTop(10)
    // Unlike subtextLabel, links here never open a browser: any activated link runs the project
    // chooser instead.
    addHyperlinkListener(HyperlinkListener {
      if (it.eventType == HyperlinkEvent.EventType.ACTIVATED) {
        showProjectSelection()
      }
    })
    editorKit = HTMLEditorKitBuilder.simple()
    text = message("aipligin.onboarding.gcpProject.intro.selectProject.subtext.html")
  }

  /**
   * These must come after the button and text-pane properties, because the panel builders add
   * those fields. Declared earlier, they would see them still uninitialized.
   */
  val projectSelectionPanel = createProjectSelectionPanel();
  val switchAccountPanel = createSwitchAccountPanel()


  /**
   * The base class has already built its box, so the project panel goes first and the confirmation
   * label sits beneath it.
   */
  init {
    setIntroText(message("aiplugin.onboarding.gcpProject.introBlurb.html"))
    addMainComponent(projectSelectionPanel)
    addMainComponent(selectedProjectLabel)
  }

  private fun createProjectSelectionPanel(): BorderLayoutPanel {
    return object : BorderLayoutPanel(12, 0) {
      init {
        isOpaque = false
        addToLeft(selectProjectButton)
        addToBottom(subtextLabel)
        selectProjectButton.addActionListener {
          showProjectSelection()
        }
      }
    }
  }

  /**
   * Settings are read right after selectGcpProject returns, so the page reflects whatever id is
   * stored at that moment. If none is stored, the UI is unchanged and no enablement starts.
   */
  private fun showProjectSelection() {
    SelectGcpProjectAction.selectGcpProject(project)
    updateProjectSelectionUi(AiPluginSettingsProvider.getInstance().getCaicProjectIdStoredInSettings())
    if (shouldEnableApi && !AiPluginSettingsProvider.getInstance().getCaicProjectIdStoredInSettings().isNullOrEmpty()) {
      enableAPI()
    }
  }

  private fun createSwitchAccountPanel(): BorderLayoutPanel {
    return object : BorderLayoutPanel(12, 0) {
      init {
        isOpaque = false
        withPreferredSize(0, 80)
        addToLeft(signOutButton)
        addToBottom(selectProjectSubText)
        signOutButton.addActionListener {
          (AiPluginLoginService.getInstance() as GoogleLoginService).logOut()
        }
      }
    }
  }

  @VisibleForTesting
  fun updateProjectSelectionUi(gcpProjectName: String?) {
    if (!gcpProjectName.isNullOrBlank()) {
      selectedProjectLabel.isVisible = true
      selectedProjectLabel.text = message("aiplugin.onboarding.gcpProject.selected.label", gcpProjectName)

      selectProjectButton.isVisible = false;
      subtextLabel.isVisible = false;
    }
  }

  @VisibleForTesting
  fun enableAPI() {
    // Runs off the event thread as a background task that cannot be cancelled (the false
    // argument). It calls enableService only when the service reports DISABLED, and any other
    // state leaves it untouched.
    ProgressManager.getInstance()
      .run(object : Task.Backgroundable(project, message("aiplugin.enablement.enable.gemini.api"), false) {
        override fun run(indicator: ProgressIndicator) {
          try {
            if (AiPluginApiEnablementService.getInstance()
                .serviceState() == AiPluginApiEnablementService.ServiceState.DISABLED) {
              AiPluginApiEnablementService.getInstance().enableService()
              logger.info("API enabled successfully.")
            }
          }
          catch (e: Exception) {
            // The notification is posted back on the event thread. Its detail text prefers the
            // JSON error message from a GoogleJsonResponseException, then the exception's own
            // message, then an empty string.
            SwingUtilities.invokeLater {
              AiPluginNotificationService.getInstance().notifyError(
                ModelError.Error(
                  message("aiplugin.error.fail.enable.api.title.text"),
                  (e as? GoogleJsonResponseException)?.details?.message ?: e.message ?: "",
                  listOf("SubmitFeedback")
                )
              )
            }
          }
        }
      })
  }
}
