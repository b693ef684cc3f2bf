/*
 * An IDE action, labelled from the bundle, that restarts loading the user's tier.
 */
package com.google.tools.intellij.aiplugin.onboarding

import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/** Reload: loads the user's tier again after an error. */
class RefreshUserTierAction : AnAction(SmlIjBundle.message("aiplugin.onboarding.tier.reload")) {
  /**
   * Returns at once; refresh cancels any load under way and starts a new one in the background.
   */
  override fun actionPerformed(e: AnActionEvent) = UserTierService.getInstance().refresh()
}
