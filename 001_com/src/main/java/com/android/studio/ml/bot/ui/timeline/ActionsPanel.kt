package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.util.revalidateAndRepaint
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.ui.components.BorderLayoutPanel
import javax.swing.JComponent

/**
 * A container for rendering a list of [ChunkAction]s in a wrapping toolbar.
 *
 * This component is meant to be cached and reused - call to the [display] method will remove any
 * held actions first.
 */
class ActionsPanel(
  ownerComponent: JComponent,
  private val disposable: Disposable,
  place: String = "StudioBotActionsPanel",
) : BorderLayoutPanel() {
  /**
   * Logs how many actions each display call renders.
   */
  private val logger = Logger.getInstance(ActionsPanel::class.java)

  private val actionGroup = DefaultActionGroup()

  /**
   * The target component supplies the data context the actions see on update and perform.
   */
  init {
    val toolbar = ActionManager.getInstance().createActionToolbar(place, actionGroup, true)
    toolbar.targetComponent = ownerComponent
    toolbar.useWrapLayoutPolicy()
    // Non-opaque so the parent's background shows through around the buttons.
    toolbar.component.let {
      it.isOpaque = false
      addToTop(it)
    }
    border = null
    isOpaque = false
  }

  /**
   * Render the provided [actions], clearing any pre-existing actions.
   *
   * This method is **not** expected to be called on every repaint of the panel, i.e. it should not
   * be done from [paintComponent].
   */
  fun display(actions: List<ChunkAction>) {
    logger.info("Displaying ${actions.size} action(s)...")

    val actionManager = ActionManager.getInstance()

    // Previously shown actions are unregistered from the global ActionManager before removal, so
    // their ids are freed for the next display. A group in the list throws IllegalStateException.
    for (action in actionGroup.childActionsOrStubs) {
      if (action is ActionGroup) {
        error("Groups are not supported")
      }

      val id = actionManager.getId(action)
      if (id != null) {
        actionManager.unregisterAction(id)
      }
    }

    actionGroup.removeAll()

    // Each action is registered under its delegate's actionId before it is added to the group.
    val wrappedActions = actions.map { TagAction(it, disposable) }
    for (action in wrappedActions) {
      val knownId = actionManager.getId(action)
      // An action already known under some id replaces that registration instead of failing on a
      // duplicate.
      if (knownId == null) {
        actionManager.registerAction(action.actionId, action)
      } else {
        logger.debug("Action should not have been already registered, but was: $knownId")
        actionManager.replaceAction(knownId, action)
      }
    }

    // Added only after registration, so the toolbar never holds an unregistered action.
    actionGroup.addAll(wrappedActions)
  }

  /**
   * Action wrapper for rendering customised Tag buttons. It wraps a regular Studio Bot action and
   * shows it as a [TagActionButton].
   */
  class TagAction(val delegate: ChunkAction, private val disposable: Disposable) :
    AnAction(delegate.templateText), CustomComponentAction {
    val actionId
      get() = delegate.actionId

    override fun getActionUpdateThread(): ActionUpdateThread = delegate.actionUpdateThread

    override fun update(e: AnActionEvent) = delegate.update(e)

    /**
     * Runs the delegate through ActionUtil, so dumb-mode handling and action callbacks apply to
     * the delegate rather than this wrapper.
     */
    override fun actionPerformed(e: AnActionEvent) =
      ActionUtil.performDumbAwareWithCallbacks(delegate, e) { delegate.actionPerformed(e) }

    override fun createCustomComponent(presentation: Presentation, place: String): TagActionButton =
      TagActionButton(this, disposable)

    override fun updateCustomComponent(component: JComponent, presentation: Presentation) {
      // Any other component type throws IllegalStateException; text, enabled and visible state are
      // copied from the presentation.
      check(component is TagActionButton) { "Only TagActionButtons are supported" }
      component.text = presentation.text
      component.isEnabled = presentation.isEnabled
      component.isVisible = presentation.isVisible
      revalidateAndRepaint(component)
    }
  }
}
