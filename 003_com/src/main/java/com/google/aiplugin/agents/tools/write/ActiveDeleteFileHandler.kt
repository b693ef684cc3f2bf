/*
 * Deletes a single file for the agent after checks and user approval, and publishes its progress
 * through a state flow. handle wraps the work and, on cancellation, turns a pending permission
 * prompt into a rejection before rethrowing. The work resolves the path in the virtual file system
 * and rejects missing files, directories and files the exclusion service does not allow, then
 * computes a diff from the current text to empty text. The state moves from Initializing to
 * Invoked to DiffComputed, whose approval status is updated once a decision arrives; only a
 * non-rejected decision records the change, deletes the file inside a write command and local
 * history action, and returns OK.
 */
package com.google.aiplugin.agents.tools.write

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.metrics.AiCodeEditingActionListener
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.FileChange
import com.android.studio.ml.bot.agents.tools.getDiff
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Response.ToolExecutionStatus
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.getPermissionApproval
import com.google.aiplugin.agents.localhistory.DEFAULT_GEMINI_ACTIVITY_ID
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.intellij.history.LocalHistory
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFileSystem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jetbrains.annotations.VisibleForTesting
import java.io.File
import java.util.concurrent.CancellationException

/** Represents an active instance of the [DeleteFileTool]. */
class ActiveDeleteFileHandler(
  override val tool: Tool<*>,
  override val context: ToolContext,
  private val fileSystem: VirtualFileSystem,
  override val args: DeleteFileArgs,
) : DeleteFileHandler {
  /**
   * Mutable backing state, visible for tests; the handler writes its progress here and observers
   * read it through the read-only state view.
   */
  @VisibleForTesting
  val _state =
    MutableStateFlow<SingleFileEditHandlerState>(SingleFileEditHandlerState.Initializing)
  override val state: StateFlow<SingleFileEditHandlerState> = _state.asStateFlow()

  override suspend fun handle(): Response {
    try {
      return _handle()
    } catch (ce: CancellationException) {
      // A cancellation while a DiffComputed state still asks for permission is recorded as
      // Rejected, so the state no longer shows an open request; the exception is rethrown so
      // cancellation still propagates.
      val lastState = _state.value
      if (
        lastState is SingleFileEditHandlerState.DiffComputed &&
          lastState.approvalStatus is UserApprovalProvider.ApprovalStatus.AskForPermission
      ) {
        _state.value =
          lastState.copy(approvalStatus = UserApprovalProvider.ApprovalStatus.Rejected)
      }
      throw ce
    }
  }

  private suspend fun _handle(): Response {
    val project = context.project
    // Set before any check, so an early error response leaves the state at Invoked rather than
    // DiffComputed.
    _state.value = SingleFileEditHandlerState.Invoked(File(args.absolutePath), project)

    // Refreshing first lets a file written to disk outside the IDE be found; a null result means
    // the path does not exist.
    val file =
      fileSystem.refreshAndFindFileByPath(args.absolutePath)
        ?: return Response(
          error = "file not found",
          toolExecutionStatus = ToolExecutionStatus.ERR_FILE_NOT_FOUND,
        )

    if (file.isDirectory) {
      return Response(
        error = "path is a directory, not a file",
        toolExecutionStatus = ToolExecutionStatus.ERR_FILE_IS_DIRECTORY,
      )
    }

    val aiExcludeService = AiExcludeService.getInstance(context.project)
    val (diff, approvalDecision) =
      when (aiExcludeService.getExclusionStatus(file)) {
        AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS -> {
          return Response(
            error = "file not in project",
            toolExecutionStatus = ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT,
          )
        }

        // The INDEXING status gets the same aiexclude error as the two excluded statuses.
        AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE, AiExcludeService.ExclusionStatus.EXCLUDED, AiExcludeService.ExclusionStatus.INDEXING -> {
          return Response(
            error = "file blocked by aiexclude",
            toolExecutionStatus = ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
          )
        }

        AiExcludeService.ExclusionStatus.EXCLUDED_BY_GITIGNORE -> {
          return Response(
            error = "file blocked by gitignore",
            toolExecutionStatus = ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE,
          )
        }

        AiExcludeService.ExclusionStatus.ALLOWED -> {
          val document = runReadAction { FileDocumentManager.getInstance().getDocument(file) }
          // Without a document the old text is empty, so the diff goes from empty text to empty
          // text.
          val oldContent = document?.text ?: ""

          val diff = getDiff(oldContent, "")

          val initialApprovalStatus =
            if (StudioBotFlags.getInstance().isPermissionModelEnabled) {
              getPermissionApproval(context, permissionRequest)
            } else {
              context.userApprovalProvider?.approvalStatus
                ?: UserApprovalProvider.ApprovalStatus.AutoApproved
            }
          _state.value =
            SingleFileEditHandlerState.DiffComputed(
              File(args.absolutePath),
              "",
              diff,
              file,
              project,
              isNewFile = false,
              approvalStatus = initialApprovalStatus,
            )

          // A status that is already a Decision is used as is; otherwise the provider is awaited,
          // and with no provider the deletion is auto-approved.
          val approvalDecision =
            initialApprovalStatus as? UserApprovalProvider.ApprovalStatus.Decision
              ?: (context.userApprovalProvider?.waitForApprovalDecision()
              ?: UserApprovalProvider.ApprovalStatus.AutoApproved)

          diff to approvalDecision
        }
      }

    // Only the ALLOWED branch gets past the when, and it has just set DiffComputed, so this cast
    // holds.
    val currentState = _state.value as SingleFileEditHandlerState.DiffComputed

    _state.value = currentState.copy(approvalStatus = approvalDecision)

    return if (approvalDecision != UserApprovalProvider.ApprovalStatus.Rejected) {
      val fileChange =
        FileChange(
          file,
          diff,
          isNewFile = false,
          isAutoApproved = (approvalDecision == UserApprovalProvider.ApprovalStatus.AutoApproved),
        )
      // With no change list in the context the change is not recorded, but the file is still
      // deleted.
      context.changes?.add(fileChange)

      AiCodeEditingActionListener.setCodeEditingAction(
        AiCodeEditingActionListener.CodeEditingAction.AI_CODE_GENERATION
      )
      val localHistoryAction =
        LocalHistory.getInstance()
          .startAction("Agent Mode - delete file", DEFAULT_GEMINI_ACTIVITY_ID)
      // The handler itself is passed as the deletion requestor; finish runs in finally so the
      // local history action is closed even when delete throws, and that exception then leaves
      // handle.
      try {
        WriteCommandAction.runWriteCommandAction(context.project) { file.delete(this) }
      } finally {
        localHistoryAction.finish()
      }
      return Response(
        status = "file was deleted",
        changes = listOf(fileChange),
        toolExecutionStatus = ToolExecutionStatus.OK,
      )
    } else {
      Response(
        error = "User rejected the proposed change.",
        toolExecutionStatus = ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL,
      )
    }
  }
}
