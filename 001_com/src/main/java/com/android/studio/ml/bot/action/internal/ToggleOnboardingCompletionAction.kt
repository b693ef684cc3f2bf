/*
 * Flips the project's onboarding status between completed and not completed for internal users.
 * update and actionPerformed both read the OnboardingState held by the project's
 * ActiveOnboardingProvider service and compare its currentState with ONBOARDED. update uses that
 * comparison to label the action. actionPerformed uses it to pick the dialog message and, after a
 * yes answer, the direction of the change.
 */
package com.android.studio.ml.bot.action.internal

import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.MessageDialogBuilder

/**
 * An action that lets an internal user reset back to the non-onboarded state, or force that the user
 * should consider themselves as already onboarded (they will not see the onboarding flow).
 */
internal class ToggleOnboardingCompletionAction :
  DumbAwareAction(SmlBundle.message("sml.studiobot.internal.resetOnboarding.text.generic")) {

  /**
   * update reads service state and needs no UI thread, so it runs in the background.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val project = e.project
    // Without a project there is no onboarding service to query, so the action is hidden and a
    // warning is logged.
    e.presentation.isEnabledAndVisible = project != null

    if (project == null) {
      thisLogger().warn("Can't get project from action event, can't check onboarding completion")
      return
    }

    val onboardingState = project.service<ActiveOnboardingProvider>().onboardingState.value
    val isOnboarded = onboardingState.currentState.value == OnboardingState.State.ONBOARDED
    // The label names the state the action will switch to, which is the opposite of the current
    // one.
    e.presentation.text = if (isOnboarded)
      SmlBundle.message("sml.studiobot.internal.resetOnboarding.text.toNotCompleted")
    else
      SmlBundle.message("sml.studiobot.internal.resetOnboarding.text.toCompleted")
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project
    if (project == null) {
      thisLogger().warn("Can't get project from action event, can't toggle onboarding completion")
      return
    }

    // This snapshot is the object that gets mutated once the user confirms.
    val onboardingState = project.service<ActiveOnboardingProvider>().onboardingState.value
    val isOnboarded =
      project.service<ActiveOnboardingProvider>().onboardingState.value.currentState.value == OnboardingState.State.ONBOARDED

    val confirmReset = MessageDialogBuilder.yesNo(
      title = SmlBundle.message("sml.studiobot.internal.resetOnboarding.dialogTitle"),
      message = if (isOnboarded)
        SmlBundle.message("sml.studiobot.internal.resetOnboarding.dialogMessage.toNotCompleted")
      else
        SmlBundle.message("sml.studiobot.internal.resetOnboarding.dialogMessage.toCompleted")
    ).ask(e.project)

    // Answering no leaves the onboarding state untouched.
    if (confirmReset) {
      if (isOnboarded) {
        onboardingState.setUserHasNotCompletedOnboarding()
        // Resetting also clears the related settings for this project, so the onboarding flow
        // starts fresh.
        onboardingState.clearOnboardingRelatedSettings(project)
      } else {
        // Marking onboarding as completed does not touch the related settings.
        onboardingState.setUserHasCompletedOnboarding()
      }
    }
  }
}
