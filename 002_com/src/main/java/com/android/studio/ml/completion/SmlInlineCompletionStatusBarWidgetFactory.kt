package com.android.studio.ml.completion

import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.android.studio.ml.util.createCoroutineScope
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.CustomStatusBarWidget
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JLabel

/**
 * The status bar widget of code completion. A click opens its menu: turn completion on or off,
 * configure, submit feedback, sign in or authorize, sign out. It is drawn greyed out until the
 * active provider's onboarding is done; [FactoryRefreshService] updates it when that changes.
 */
class SmlInlineCompletionStatusBarWidgetFactory : StatusBarWidgetFactory {
  override val id = ID

  override val displayName: String get() = SmlBundle.message("sml.completion.statusBarWidget.displayName")

  override fun isAvailable(project: Project): Boolean {
    FactoryRefreshService.getInstance(project).ensureSubscribed()
    return true
  }

  override fun createWidget(project: Project): StatusBarWidget = Widget(project, displayName)

  private class Widget(private val project: Project, text: String) : CustomStatusBarWidget {
    private val scope = createCoroutineScope(this)
    private val menu = DefaultActionGroup(
      EnableCompletionsAction(project),
      ConfigureStudioBotAction(project),
      SubmitFeedbackAction(scope),
      LoginToStudioBotAction(scope),
      LogoutAction(scope),
    )
    private val label = JLabel(text).apply {
      componentPopupMenu = ActionManager.getInstance().createActionPopupMenu(ID, menu).component
      addMouseListener(object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent) = componentPopupMenu.show(this@apply, 0, 0)
      })
    }

    override fun ID() = ID

    override fun getComponent() = label.apply {
      isEnabled = project.service<ActiveOnboardingProvider>().onboardingState.value.currentState.value == OnboardingState.State.ONBOARDED
    }
  }

  companion object {
    const val ID = "SmlInlineCompletionStatusBarWidget"
  }
}
