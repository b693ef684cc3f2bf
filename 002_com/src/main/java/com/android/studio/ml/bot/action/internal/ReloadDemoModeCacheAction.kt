/*
 * Reloads the cached demo-mode responses through DemoCacheService; the action is enabled and
 * visible only while the active model provider is a DemoModelProvider.
 */
package com.android.studio.ml.bot.action.internal

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.demo.DemoCacheService
import com.android.studio.ml.demo.DemoModelProvider
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareAction

/** Action to reload cached DemoMode response. */
class ReloadDemoModeCacheAction :
  DumbAwareAction(SmlBundle.message("sml.studiobot.internal.ReloadDemoModeCache.text")) {

  /**
   * BGT runs update on a background thread rather than the UI thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    // This is checked again on every update, so the action hides as soon as another provider
    // becomes active.
    val isDemoModeEnabled = ModelProvider.activeModelProvider() is DemoModelProvider
    e.presentation.isEnabledAndVisible = isDemoModeEnabled
  }

  override fun actionPerformed(e: AnActionEvent) {
    service<DemoCacheService>().loadCachedEntries()
  }
}
