/*
 * Project-level service that redraws the completion status-bar widget every time the onboarding
 * provider's shouldShowOnboarding flow emits. Collection runs in the injected coroutineScope, so
 * it stops when that scope is cancelled; callers reach it through getInstance and then call
 * ensureSubscribed.
 */
package com.android.studio.ml.completion

import com.android.studio.ml.ActiveOnboardingProvider
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

@Service(Service.Level.PROJECT)
internal class FactoryRefreshService(val project: Project, val coroutineScope: CoroutineScope) : Disposable.Default {
  private val initialized = AtomicBoolean(false)

  // Refreshes the completion status bar widget whenever the onboarding state changes; subscribes only once.
  fun ensureSubscribed() {
    // getAndSet checks and sets the flag in one atomic step, so if callers race, only the first
    // one starts a collector.
    if (initialized.getAndSet(true)) return

    project.service<ActiveOnboardingProvider>().shouldShowOnboarding
      .onEach {
        project.service<StatusBarWidgetsManager>().updateWidget(SmlInlineCompletionStatusBarWidgetFactory::class.java)
      }
      .launchIn(coroutineScope)
  }

  companion object {
    fun getInstance(project: Project) = project.service<FactoryRefreshService>()
  }
}
