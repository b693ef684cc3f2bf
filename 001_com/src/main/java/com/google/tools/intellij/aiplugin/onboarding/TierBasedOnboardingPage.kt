/*
 * Shows the progress of the user's tier setup during onboarding by switching which Swing sub-panel
 * is visible as UserTierService state changes. A spinner shows while tier calls run, a
 * project-selection or switch-account panel shows when user input is needed, and failures show
 * either inline help buttons or an error banner. The inner panel's init subscribes two flow
 * collectors to the page's shared scope, and onNavigateAway cancels that scope, which stops both.
 * The outer page supplies the Swing panel or the Compose content, and only the Swing path uses
 * these collectors.
 */
package com.google.tools.intellij.aiplugin.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.android.studio.ml.ErrorHandler
import com.android.studio.ml.ModelError
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.ui.BannerPanel
import com.android.studio.ml.bot.ui.HorizontalListLayout
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.google.common.annotations.VisibleForTesting
import com.google.tools.intellij.aiplugin.SmlIjBundle.message
import com.google.tools.intellij.aiplugin.onboarding.compose.TierBasedComposePage
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.AnActionEventCompat
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.ui.components.BorderLayoutPanel

import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JProgressBar

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class TierBasedOnboardingPage(
  val project: Project,
  defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : OnboardingProvider.OnboardingPage {
  /**
   * SupervisorJob keeps a failure in one collector from cancelling the other, and the dispatcher
   * is a parameter so callers can supply a different one.
   */
  private val scope = defaultDispatcher.let { context ->
    CoroutineScope(context + SupervisorJob() + CoroutineName(javaClass.simpleName))
  }

  /**
   * Starts false, so the panel's collector ignores the first emission; when the value becomes
   * true, the panel switches to the welcome state.
   */
  override val canNavigateForward: StateFlow<Boolean> = MutableStateFlow(false)

  /**
   * Each call builds a new panel whose init launches its own collectors in the same shared scope.
   */
  override fun createSwingPageComponent(): JComponent = TierBasedOnboardingPanel()

  @Composable
  override fun ComposePageContent(modifier: Modifier) {
    TierBasedComposePage(modifier, project)
  }

  override fun onNavigateAway() {
    // Cancelling is final, so any panel created after this launches collectors into a cancelled
    // scope, and those collectors do not run their bodies.
    scope.cancel()
  }

  inner class TierBasedOnboardingPanel : BaseOnboardingPage() {
    private val logger = Logger.getInstance(TierBasedOnboardingPanel::class.java)

    /**
     * The spinner starts visible and every other panel starts hidden, so the spinner shows until
     * the first tier state arrives.
     */
    @VisibleForTesting val progressLoaderPanel = createProgressLoaderPanel().apply { isVisible = true }
    private val gcpProjectSelectionPage = GcpProjectSelectionPage(project, false)
    /**
     * Both panels and the selected-project label come from one shared GcpProjectSelectionPage
     * instance.
     */
    @VisibleForTesting val gcpProjectSelectionPanel = gcpProjectSelectionPage.projectSelectionPanel.
    apply { isVisible = false }
    @VisibleForTesting val gcpSwitchAccountPanel = gcpProjectSelectionPage.switchAccountPanel.
    apply { isVisible = false }
    @VisibleForTesting val errorMessagePanel= BorderLayoutPanel().apply { isVisible = false }
    /**
     * This panel is not added in init; showInlineErrorMessage adds it only when an inline error is
     * shown.
     */
    @VisibleForTesting val errorMessageActionPanel = BorderLayoutPanel(12, 0).apply {
      isVisible = false
      isOpaque = false
      layout = HorizontalListLayout(0, this, true, 0)
    }

    /**
     * Components are registered before the collectors start, so onStateChange only has to toggle
     * their visibility.
     */
    init {
      setIntroText(message("aiplugin.freetier.onboarding.gcpProject.loadCodeAssistSpinner.html"))
      addMainComponent(progressLoaderPanel)
      addMainComponent(gcpProjectSelectionPanel)
      addMainComponent(gcpProjectSelectionPage.selectedProjectLabel)
      addMainComponent(gcpSwitchAccountPanel)
      addMainComponent(errorMessagePanel)

      UserTierService
        .getInstance()
        .currentState
        .onEach { onStateChange(it) }
        .flowOn(Dispatchers.EDT)
        .launchIn(scope)

      canNavigateForward
        .onEach {
          // A StateFlow emits only when its value changes, so a welcome panel is added once each
          // time the value flips to true.
          if (it) {
            progressLoaderPanel.isVisible = false
            gcpProjectSelectionPanel.isVisible = false
            gcpSwitchAccountPanel.isVisible = false
            errorMessagePanel.isVisible = false
            addMainComponent(showWelcomePanel())
          }
        }.flowOn(Dispatchers.EDT)
        .launchIn(scope)
    }

    @VisibleForTesting
    fun onStateChange(tierState: UserTierService.State) {
      when(tierState) {
        is UserTierService.State.Error -> {
          logger.info("UserTierService.State.Error displaying Error", tierState.error)
          displayError(tierState.error, tierState.modelError)
        }
        is UserTierService.State.LoadCodeAssistCall -> {
          logger.info("UserTierService.State.LoadCodeAssistCall showing progress bar.")
          displayProgressLoader()
        }
        is UserTierService.State.OnboardingCall -> {
          logger.info("UserTierService.State.OnboardingCall showing progress bar.")
          displayProgressLoader()
        }
        is UserTierService.State.UserInput -> {
          logger.info("UserTierService.State.UserInput show projectSelection.")
          val currentUserTier = tierState.currentUserTier
          // A null currentUserTier fails the true comparison, so it takes the switch-account
          // branch; for example, a tier whose flag is false or missing shows
          // gcpSwitchAccountPanel.
          if (currentUserTier?.userDefinedCloudaicompanionProject == true) {
            addMainComponent(gcpProjectSelectionPanel)
            displayProjectSelectionLicensed()
          } else {
            addMainComponent(gcpSwitchAccountPanel)
            displayProjectSelection()
          }
        }
        is UserTierService.State.Ready -> {
          logger.info("UserTierService.State.Ready this should be handled by " +
                      "AiPluginOnboarding State")
        }
        is UserTierService.State.Unknown -> {
          logger.info("UserTierService.State.Unknown this should not be happening.")
        }
      }
    }

    // Panel shown once the user is allowed to navigate forward.
    private fun showWelcomePanel() = object : BorderLayoutPanel() {
      init {
        isOpaque = false
      }
    }

    private fun createProgressLoaderPanel() = object :
      BorderLayoutPanel(12, 0) {
      val progressBar = JProgressBar().apply {
        // Indeterminate because the tier calls report no progress amount.
        isIndeterminate = true
        isVisible = true
      }

      init {
        isOpaque = false
        setIntroText(message("aiplugin.freetier.onboarding.gcpProject.loadCodeAssistSpinner.html"))
        addToCenter(progressBar)
      }
    }

    /**
     * This panel is passed as the parent Disposable, so the banner's lifetime is tied to the
     * panel.
     */
    private fun createErrorMessageBoxPanel(
      errorMessage: String,
      actions: List<AnAction>,
    ) = BannerPanel.createErrorVariant(
      this as Disposable,
      errorMessage,
      actions = actions,
    )

    /**
     * Shared by LoadCodeAssistCall and OnboardingCall, and it hides both error panels so an
     * earlier error does not linger under the spinner.
     */
    private fun displayProgressLoader() {
      setIntroText(message("aiplugin.freetier.onboarding.gcpProject.loadCodeAssistSpinner.html"))
      gcpProjectSelectionPanel.isVisible = false
      gcpSwitchAccountPanel.isVisible = false
      errorMessagePanel.isVisible = false
      progressLoaderPanel.isVisible = true
      errorMessageActionPanel.isVisible = false
    }

    private fun displayProjectSelectionLicensed() {
      setIntroText(message("aiplugin.onboarding.gcpProject.introBlurb.html"))
      gcpProjectSelectionPanel.isVisible = true
      errorMessageActionPanel.isVisible = false
      gcpSwitchAccountPanel.isVisible = false
      progressLoaderPanel.isVisible = false
      errorMessagePanel.isVisible = false
    }

    private fun displayProjectSelection() {
      setIntroText(message("aiplugin.onboarding.gcpProject.introBlurbStandardTier.html"))
      gcpProjectSelectionPanel.isVisible = false
      gcpSwitchAccountPanel.isVisible = true
      errorMessageActionPanel.isVisible = false
      progressLoaderPanel.isVisible = false
      errorMessagePanel.isVisible = false
    }

    private fun displayError(error: Exception, modelError: ModelError?) {
      // HealthChecker decides which view is used: license-enforcement errors appear in the intro
      // text with help buttons, and all other errors appear in a banner.
      if(isLicenseEnforcementException(error)) {
        showInlineErrorMessage(error)
      } else {
        showErrorMessageInBanner(error, modelError)
      }
    }

    private fun showErrorMessageInBanner(error : Exception , modelError: ModelError?) {
      setIntroText(message("aiplugin.freetier.onboarding.gcpProject.loadCodeAssistSpinner.html"))
      // Re-adding the panel before filling it makes sure it is part of this page before it becomes
      // visible.
      addMainComponent(errorMessagePanel)
      gcpProjectSelectionPanel.isVisible = false
      gcpSwitchAccountPanel.isVisible = false
      progressLoaderPanel.isVisible = false
      errorMessageActionPanel.isVisible = false

      // Adding Reload option to the error message panel.
      val actions = mutableListOf<AnAction>(RefreshUserTierAction())
      if (modelError != null) {
        actions.addAll(getErrorMessageActions(modelError))
      }

      // Falls back to generic text when modelError is null or has no message; with a null
      // modelError, the banner shows that generic text with only the reload action.
      val errorMessage = modelError?.message ?: message("aiplugin.error.onboarding.text")
      val errorMessageBanner = createErrorMessageBoxPanel(
        message("aiplugin.timeline.dynamic.instructions.html.wrapper", errorMessage),
        actions
      )

      // The old banner is removed so that repeated errors replace one another instead of stacking.
      errorMessagePanel.removeAll()
      errorMessagePanel.add(errorMessageBanner)
      errorMessagePanel.isVisible = true
      // The layout changes at runtime, so the panel is invalidated and repainted to show the new
      // banner.
      invalidate()
      repaint()
    }

    private fun showInlineErrorMessage(error: Exception) {
      // The active provider's handler turns the raw exception into a ModelError whose message and
      // help links drive this view; a null result leads to the generic text below.
      val modelError = ModelProvider
        .activeModelProvider()
        .errorHandler
        .convertExceptionToModelError(error, ErrorHandler.ErrorSource.Onboarding)

      val message = if(modelError != null) {
        message("aiplugin.onboarding.tier.introBlurb.html.wrapper", modelError.message)
      } else {
        message(
          "aiplugin.onboarding.tier.introBlurb.html.wrapper",
          message("aiplugin.error.onboarding.text"),
        )
      }
      setIntroText(message)

      gcpProjectSelectionPanel.isVisible = false
      gcpSwitchAccountPanel.isVisible = false
      progressLoaderPanel.isVisible = false
      // removeAll below clears earlier buttons, so only the help links for the current error
      // appear.
      addMainComponent(errorMessageActionPanel)
      errorMessageActionPanel.removeAll()

      getHelpErrorActions(modelError).forEach {
        errorMessageActionPanel.add(createAnActionButton(it))
      }

      errorMessageActionPanel.isVisible = true
      invalidate()
      repaint()
    }

    private fun createAnActionButton(anAction: AnAction): JButton {
      // The button takes its label from the action's template presentation, not from any updated
      // presentation.
      val button = JButton(anAction.templatePresentation.text).apply {
        isOpaque = false
      }

      // The event is built once, when the button is created, from this panel's data context, not
      // at click time.
      val actionEvent = getActionEvent(anAction)

      button.addActionListener {
        // Every click reuses the same pre-built event, so its data context is the one captured
        // when the button was created.
        anAction.actionPerformed(actionEvent)
      }

      return button
    }

    private fun getActionEvent(action: AnAction): AnActionEvent {
      // The data context is taken synchronously from this panel, so the calling thread is not
      // blocked.
      val dataContext = DataManager.getInstance().getDataContext(this)
      // Passes null as the input event and an empty place string, and uses only this panel's data
      // context.
      return AnActionEventCompat.createFromAnAction(action, null, "", dataContext)
    }

    private fun getHelpErrorActions(modelError: ModelError?): List<AnAction> {
      // Returns an empty list when modelError is null, when it has no help links, or when the
      // conversion returns null.
      modelError?.helpLinks?.let { helpLinks ->
        ErrorHandler.convertHelpLinksToActions(helpLinks)
      }?.let {
        return it
      }

      return emptyList()
    }

    private fun getErrorMessageActions(modelError: ModelError): List<AnAction> {
      // Converts the action keys carried by the ModelError into runnable actions through the
      // active provider's error handler.
      return ModelProvider
        .activeModelProvider()
        .errorHandler
        .convertKeysToActions(modelError.actions)
    }

    private fun isLicenseEnforcementException(error: Exception) : Boolean {
      // Delegates the check to the HealthChecker service, so this panel holds no rules of its own
      // about what counts as license enforcement.
      return service<HealthChecker>().isLicenseEnforcementError(error)
    }
  }
}
