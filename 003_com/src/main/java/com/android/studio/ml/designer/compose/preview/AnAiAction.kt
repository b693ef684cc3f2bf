package com.android.studio.ml.designer.compose.preview

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.deprecation.DeprecationPolicy.DeprecationStatus.UNSUPPORTED
import com.android.studio.ml.deprecation.GeminiApiStatusProvider
import com.android.studio.ml.deprecation.GeminiServiceDeprecation
import com.android.tools.idea.studiobot.isMultiModal
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.ads.GeminiAdvertiser
import com.android.tools.idea.studiobot.ads.GeminiAdvertiserService
import com.android.tools.idea.studiobot.ads.GeminiFeature
import com.intellij.notebook.editor.BackedVirtualFile
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import javax.swing.Icon

private val logger = logger<AnAiAction>()

/**
 * Base action class for the AI actions to inherit. It will check whether the action should be
 * visible or not and then invoke the actual action.
 */
abstract class AnAiAction(text: String? = null, description: String? = null, icon: Icon? = null) :
  AnAction(text, description, icon) {

  /** Checks whether the action should be enabled and visible or not. */
  protected open fun isEnabledAndVisible(e: AnActionEvent): Boolean {
    // Without a project the context and exclusion checks below cannot run, so the action is
    // hidden.
    val project = e.project ?: return false

    // This check runs before the availability check, so an unsupported API hides the action even
    // when advertising is enabled.
    if (GeminiApiStatusProvider.getInstance().currentDeprecationPolicy.status == UNSUPPORTED)
      return false

    val file = getVirtualFile(e)

    // Check file presence if the virtual file is required
    if (isVirtualFileRequired() && file == null) return false

    val studioBot = StudioBot.getInstance()
    // When the bot is unavailable, the action is visible only for advertising, and the
    // multi-modal, context and exclusion checks are skipped; actionPerformed then advertises
    // instead of running performAiAction.
    if (!studioBot.isAvailable) {
      return StudioBotFlags.getInstance().isAdvertiserEnabled
    }

    // Check model availability if multi-modal is required
    if (requiresMultiModalSupport() && ActiveModelProvider.getInstance().currentOrNull()?.model
        ?.isMultiModal() != true) return false

    // Check context is allowed for the project
    if (!studioBot.isContextAllowed(project)) return false

    // Check file exclusion if the virtual file is required
    // If we don't need VirtualFile, check is done
    if (!isVirtualFileRequired()) return true
    // If we require VirtualFile, check if it is allowed and excluded
    return file != null && !studioBot.aiExcludeService(project).isFileExcluded(file)
  }

  /** Returns the virtual file of the event, resolving backed files to their origin file. */
  protected fun getVirtualFile(e: AnActionEvent) =
    e.getData(CommonDataKeys.VIRTUAL_FILE)?.let {
      if (it is BackedVirtualFile) it.originFile else it
    }

  /**
   * Override this to return false if the action does not require a virtual file to be present.
   *
   * NOTE: Exclusion check will also be done.
   */
  protected open fun isVirtualFileRequired() = true

  /**
   * Override this to true if the action requires multi-modal capabilities. If set to true, this
   * action will be disabled for non-multimodal models.
   */
  protected open fun requiresMultiModalSupport() = false

  override fun update(e: AnActionEvent) {
    // Enabled and visible are set together, so any failed check hides the action rather than
    // greying it out.
    e.presentation.isEnabledAndVisible = isEnabledAndVisible(e)
  }

  /** Perform the actual action. */
  override fun actionPerformed(e: AnActionEvent) {
    // This mirrors update: an unavailable bot means the action was shown only to advertise.
    // Without a project it returns silently.
    if (!StudioBot.getInstance().isAvailable) {
      val project = e.project ?: return
      advertiseGemini(project)
      return
    }

    // The service-level check happens only on invocation, not in update, so its notification is
    // shown when the user acts.
    if (!GeminiServiceDeprecation.getInstance().checkWithinSlo(true, showNotification = true)) {
      logger.info("Gemini service is not available given the version of Android Studio running")
      return
    }

    performAiAction(e)
  }

  /** The actual action to be performed. */
  abstract fun performAiAction(e: AnActionEvent)

  private fun advertiseGemini(project: Project) {
    // When the advertiser flag is off, the action does nothing at all.
    if (!StudioBotFlags.getInstance().isAdvertiserEnabled) return

    val dialogInfo =
      GeminiAdvertiser.DialogInfo(SmlBundle.message("sml.studiobot.advertiser.description.uiTools"))
    project.service<GeminiAdvertiserService>().advertise(project, GeminiFeature.UI_TOOLS, dialogInfo)
  }
}
