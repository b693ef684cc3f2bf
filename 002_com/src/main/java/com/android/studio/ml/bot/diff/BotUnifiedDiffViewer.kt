/*
 * Turns the transform workflow into toolbar actions of a unified diff viewer. History navigation,
 * Refine and Regenerate appear only when the history has entries, while Accept and Reject are
 * always present. Refine and Regenerate both go through `transform`, which hands `CodeTransformer`
 * this viewer's merger and history. Accept merges through the shared `acceptAllChanges` helper
 * before closing the diff's editor tab.
 */
package com.android.studio.ml.bot.diff

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.action.JvmCodeMerger
import com.android.studio.ml.bot.action.transform.CodeTransformer
import com.android.studio.ml.bot.action.transform.TransformRequest
import com.android.studio.ml.bot.action.transform.isEnabled
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.tools.fragmented.UnifiedDiffViewer
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import javax.swing.JOptionPane

/**
 * The diff of a transform. Accept puts its changes in the file, Reject leaves the file as it was; a transform with a
 * history can be refined, made again, and its earlier diffs shown. The viewer's own actions follow in their compact look.
 */
class BotUnifiedDiffViewer(
  private val project: Project,
  request: DiffRequest,
  private val merger: JvmCodeMerger,
  private val history: DiffHistory,
) : UnifiedDiffViewer(project, request), DiffChangesAcceptor {

  override fun init() {
    super.init()
    // The safe call skips the styling when the viewer has no toolbar.
    toolbar?.setCustomButtonLook(HeaderToolbarButtonLookCompat())
    onInit()
  }

  override fun createToolbarActions(): List<AnAction> {
    val flags = StudioBotFlags.getInstance()
    // For example, an empty history, or the history flag off, gives no navigation at all, and
    // back/forward also need their own flag. With an empty history the toolbar starts straight at
    // Accept.
    val navigable = !history.isEmpty() && flags.isTransformHistoryEnabled()
    val forwardBack = navigable && flags.showTransformHistoryForwardBack()
    // Order on the toolbar: back, browse, forward, then Refine and Regenerate, then Accept and
    // Reject, then the inherited actions in compact look.
    return listOfNotNull(
      HistoryBackAction(history).takeIf { forwardBack },
      HistoryBrowseAction(history).takeIf { navigable },
      HistoryForwardAction(history).takeIf { forwardBack },
    ) + (if (history.isEmpty()) emptyList() else listOf(
      action(SmlBundle.message("sml.studiobot.diff.refine"), ::canTransform) { e ->
        JOptionPane.showInputDialog(component, SmlBundle.message("sml.studiobot.diff.refine.query"))?.takeIf { it.isNotEmpty() }?.let {
          // A cancelled dialog (null) or an empty answer does nothing. Otherwise the new query is
          // sent with the current entry's prior prompt, file and selection.
          val info = history.currentEntry.refineInfo
          transform(TransformRequest.Refine(it, info.priorPrompt, info.file, info.selectionRange, diffEditor(e)))
        }
      },
      action(SmlBundle.message("sml.studiobot.diff.regenerate"), ::canTransform) { e ->
        transform(TransformRequest.Regenerate(history.currentEntry.refineInfo.priorRequest, diffEditor(e)))
      },
    )) + listOf(
      action(SmlBundle.message("sml.studiobot.diff.accept")) { e -> acceptAllChanges(project); close(e) },
      action(SmlBundle.message("sml.studiobot.diff.reject")) { e -> close(e) },
    ) + takeCompactLookActions(super.createToolbarActions())
  }

  /**
   * Hands this viewer to the shared acceptor helper, which does the merge.
   */
  override fun acceptAllChanges(project: Project) = acceptAllChanges(this, project)

  override fun onInit() {}

  override fun performRediffInTests() = rediff()

  override fun dispose() {}

  /**
   * False when the current entry's file has no virtual file or transforms are disabled for it,
   * which greys out Refine and Regenerate.
   */
  private fun canTransform() = history.currentEntry.refineInfo.file.virtualFile?.let { isEnabled(project, it) } == true

  private fun transform(request: TransformRequest) = CodeTransformer().transformAndShowDiff(request, merger, project, history)

  /**
   * Assumes the action runs where the event supplies the diff's file editor.
   */
  private fun diffEditor(e: AnActionEvent): FileEditor = e.getData(PlatformCoreDataKeys.FILE_EDITOR)!!

  /**
   * Closes the tab showing the diff; does nothing when the event carries no editor file.
   */
  private fun close(e: AnActionEvent) = e.getData(PlatformCoreDataKeys.FILE_EDITOR)?.file?.let { FileEditorManager.getInstance(project).closeFile(it) }

  /**
   * `enabled` is asked again on every update, so availability follows the history's current entry.
   */
  private fun action(text: String, enabled: () -> Boolean = { true }, perform: (AnActionEvent) -> Unit) = object : DumbAwareAction(text) {
    override fun update(e: AnActionEvent) { e.presentation.isEnabled = enabled() }
    override fun actionPerformed(e: AnActionEvent) = perform(e)
  }
}
