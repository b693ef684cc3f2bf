/*
 * Runs one write_file request from start to finish and publishes each stage through a state flow
 * that consumers watch. The stages go from Invoked, to DiffComputed with the first approval
 * status, to DiffComputed with the final decision; any failure ends in an Error state. The target
 * is looked up, checked for exclusion and unchanged content, and diffed; then approval is obtained
 * and the file is created if it was missing. The file is checked again, written in a single write
 * command inside a local history action, and recorded as a FileChange. When the critic flag is
 * set, errors are analyzed before and after the write, and newly introduced ones are reported.
 */
package com.google.aiplugin.agents.tools.write

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.metrics.AiCodeEditingActionListener
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.studio.ml.bot.agents.tools.Diff
import com.android.tools.idea.studiobot.FileChange
import com.android.studio.ml.bot.agents.tools.getDiff
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.getPermissionApproval
import com.google.aiplugin.agents.localhistory.DEFAULT_GEMINI_ACTIVITY_ID
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.agents.tools.analyze.FileCritic
import com.google.aiplugin.agents.tools.analyze.Warning
import com.google.aiplugin.agents.tools.write.SingleFileEditHandlerState.DiffComputed
import com.google.aiplugin.agents.tools.write.SingleFileEditHandlerState.Initializing
import com.intellij.history.LocalHistory
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jetbrains.annotations.VisibleForTesting

/**
 * The ActiveState handler allows the execution of the state machine for the write_file tool
 *
 * ActiveWriteFileHandler implements WriteFileHandler by executing the file operation during the
 * handling process itself.
 */
class ActiveWriteFileHandler(
  override val tool: Tool<*>,
  override val context: ToolContext,
  private val fileSystem: VirtualFileSystem,
  override val args: WriteFileToolArgs,
) : WriteFileHandler {
  // this is visible only for checking unit test conditions.
  @VisibleForTesting
  val _state = MutableStateFlow<SingleFileEditHandlerState>(Initializing)

  // Exposes the intermediate stages of evaluation to consumers.
  override val state: StateFlow<SingleFileEditHandlerState> = _state.asStateFlow()

  /**
   * Handle the entire write_file tool's life-cycle. If before completion the handle() invoking
   * coroutine is cancelled, capture the state change
   */
  override suspend fun handle(): Response {
    // The real work is in _handle; this wrapper only adjusts the published state if the calling
    // coroutine is cancelled.
    try {
      return _handle()
    } catch (e: CancellationException) {
      // The state is changed only when cancellation arrives while the user is still being asked,
      // so the UI shows a pending prompt as Rejected instead of leaving it open.
      val lastState = _state.value
      if (
        lastState is DiffComputed &&
          lastState.approvalStatus is UserApprovalProvider.ApprovalStatus.AskForPermission
      ) {
        _state.value =
          lastState.copy(approvalStatus = UserApprovalProvider.ApprovalStatus.Rejected)
      }
      // The exception is rethrown so that cancellation still reaches the caller.
      throw e
    }
  }

  // check if the file is excluded or it points to a nonexistent document.
  sealed interface FileCheckResult {
    /**
     * Ok carries the document that will be overwritten and the diff from its current text to the
     * requested text.
     */
    class Ok(val document: Document, val diff: Diff) : FileCheckResult

    class Error(val message: String, val executionStatus: Response.ToolExecutionStatus) :
      FileCheckResult

    /**
     * NoChangeNeeded is kept apart from Error so callers can return a specific status instead of a
     * general failure.
     */
    class NoChangeNeeded(val message: String) : FileCheckResult
  }

  /**
   * The checks run in a fixed order: aiexclude, then gitignore, then project or VCS membership,
   * then document lookup, then identical content; the first failure wins. Every non-Ok result,
   * NoChangeNeeded included, also sets the Error state.
   */
  fun checkAndParseFileChange(
    file: File,
    virtualFile: VirtualFile,
    project: Project,
    newText: String,
    isNewFile: Boolean,
  ): FileCheckResult {
    val exclusionStatus = AiExcludeService.getInstance(context.project).getExclusionStatus(virtualFile)
    if (exclusionStatus == AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE) {
      val message = "file blocked by aiexclude"
      _state.value = SingleFileEditHandlerState.Error(file = file, cause = message, project = project)
      return FileCheckResult.Error(message, Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE)
    }

    if (exclusionStatus == AiExcludeService.ExclusionStatus.EXCLUDED_BY_GITIGNORE) {
      val message = "file blocked by gitignore"
      _state.value = SingleFileEditHandlerState.Error(file = file, cause = message, project = project)
      return FileCheckResult.Error(message, Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE)
    }

    if (exclusionStatus == AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS) {
      val message = "file not in project or vcs roots"
      _state.value = SingleFileEditHandlerState.Error(file = file, cause = message, project = project)
      return FileCheckResult.Error(message, Response.ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT)
    }

    // The document is fetched under a read action; a null result is reported as file not found.
    val document = runReadAction { FileDocumentManager.getInstance().getDocument(virtualFile) }
    if (document == null) {
      val message = "could not get document"
      _state.value = SingleFileEditHandlerState.Error(file = file, cause = message, project = project)
      return FileCheckResult.Error(message, Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND)
    }
    // New files skip this check. A just-created file has an empty document, so writing "" to it
    // would otherwise count as no change and the write would be refused.
    if (!isNewFile && newText == document.text) {
      val message = "new text is identical to the file's current contents"
      _state.value = SingleFileEditHandlerState.Error(file = file, cause = message, project = project)
      return FileCheckResult.NoChangeNeeded(message)
    }
    return FileCheckResult.Ok(document, getDiff(document.text, newText))
  }

  /**
   * Every early exit sets the state and returns a Response with a non-OK status; only the path
   * through to the end of this method writes the file.
   */
  suspend fun _handle(): Response {
    val project = context.project
    val file = File(args.absolutePath)
    _state.value = SingleFileEditHandlerState.Invoked(file = file, project = project)
    // Refresh the file system so that the lookup sees the file's current state on disk.
    val _virtualFile = fileSystem.refreshAndFindFileByPath(args.absolutePath)
    // For an existing file the diff comes from the check result; for a missing file it is a diff
    // from "" to the requested text.
    val diff =
      _virtualFile?.let {
        when (val existingCheck = checkAndParseFileChange(file, it, project, args.text, isNewFile = false)) {
          is FileCheckResult.Error ->
            existingCheck
              .let { errorResult ->
                val response = Response(null, errorResult.message, null, null, errorResult.executionStatus)
                _state.value =
                  SingleFileEditHandlerState.Error(
                    file = file,
                    cause = errorResult.message,
                    project = project,
                  )
                // let is inline, so this return exits _handle itself and not just the lambda.
                return response
              }
          is FileCheckResult.NoChangeNeeded ->
            existingCheck.let {
              noChange ->
                _state.value =
                  SingleFileEditHandlerState.Error(
                    file = file,
                    cause = noChange.message,
                    project = project,
                  )
              return Response(
                "no change needed, file already contains the specified content",
                null,
                null,
                null,
                Response.ToolExecutionStatus.ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT,
              )
            }
          is FileCheckResult.Ok ->
            existingCheck.diff
        }
      } ?: getDiff("", args.text)
    // A missing file after the refresh means this write must create it after approval.
    val isNewFile = _virtualFile == null

    // In permission model mode, request permission BEFORE showing the diff.
    // If the user denies permission, we deny and return.
    // If the user grants permission, we proceed to show the diff.
    // Here, we always want to show the diff in the DiffComputed state, so that
    // we don't make state transitions.
    // If the user denies permission, we deny and return as if the user
    // rejected.
    val initialApprovalStatus =
      if (StudioBotFlags.getInstance().isPermissionModelEnabled) {
        getPermissionApproval(context, permissionRequest)
      } else {
        // Without an approval provider the change counts as auto-approved.
        context.userApprovalProvider?.let { it.approvalStatus } ?: UserApprovalProvider.ApprovalStatus.AutoApproved
      }

    // The diff is published before any wait, so the UI can show the proposal while the decision is
    // pending.
    _state.value =
      DiffComputed(
        file = file,
        newText = args.text,
        diff = diff,
        virtualFile = _virtualFile,
        project = project,
        isNewFile = isNewFile,
        approvalStatus = initialApprovalStatus,
      )

    // A status that is already a Decision is used directly; otherwise the method suspends on the
    // provider until the user decides. If there is no provider, it falls back to AutoApproved.
    val effectiveDecision =
      if (initialApprovalStatus is UserApprovalProvider.ApprovalStatus.Decision) {
        initialApprovalStatus
      } else {
        // If decision is null, it means an interactive wait is required.
        (context.userApprovalProvider?.waitForApprovalDecision()
          ?: UserApprovalProvider.ApprovalStatus.AutoApproved)
      }

    // This is a var because, for new files, it is replaced once the created VirtualFile exists.
    var finalState =
      DiffComputed(
        file = file,
        newText = args.text,
        diff = diff,
        virtualFile = _virtualFile,
        project = project,
        isNewFile = isNewFile,
        approvalStatus = effectiveDecision,
      )
    _state.value = finalState

    // Only Rejected stops here; every other decision goes on to the write.
    if (effectiveDecision == UserApprovalProvider.ApprovalStatus.Rejected) {
      return Response(
        null,
        "User rejected the proposed change.",
        null,
        null,
        Response.ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL,
      )
    }

    // The file is created only after approval, so a rejected proposal leaves nothing on disk.
    val virtualFile =
      _virtualFile
        ?: try {
          createFile(this, fileSystem, args.absolutePath)
        } catch (e: IOException) {
          val message = "could not create file: ${e.message}"
          _state.value = SingleFileEditHandlerState.Error(file = file, cause = message, project = project)
          return Response(null, message, null, null, Response.ToolExecutionStatus.ERR_IO_EXECPTION)
        }

    // createFile can return null without throwing; that case gets the same status as an
    // IOException.
    if (virtualFile == null) {
      val message = "could not create file"
      _state.value = SingleFileEditHandlerState.Error(file = file, cause = message, project = project)
      return Response(null, message, null, null, Response.ToolExecutionStatus.ERR_IO_EXECPTION)
    }

    // The file is checked again on the real VirtualFile, because a new file could not be checked
    // for exclusion or document lookup before it existed.
    val checkResult = checkAndParseFileChange(file, virtualFile, project, args.text, isNewFile)
    val errorsBeforeWrite =
      when (checkResult) {
        is FileCheckResult.Error -> {
          // Remove the file that was just created for this write.
          if (isNewFile) writeAction { virtualFile.delete(this) }
          // For a new file this runs after the created file has been deleted, so a blocked write
          // leaves no empty file behind.
          val response = Response(null, checkResult.message, null, null, checkResult.executionStatus)
          _state.value = SingleFileEditHandlerState.Error(file = file, cause = checkResult.message, project = project)
          return response
        }
        is FileCheckResult.NoChangeNeeded -> {
          return Response(
            "no change needed, file already contains the specified content",
            null,
            null,
            null,
            Response.ToolExecutionStatus.ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT,
          )
        }
        is FileCheckResult.Ok -> {
          // Replaces the null virtualFile in the published state with the file that was just
          // created.
          if (isNewFile) {
            finalState = finalState.copy(virtualFile = virtualFile)
            _state.value = finalState
          }

          // The critic result is the baseline before the write; a null value turns off both the
          // flush and the analysis after the write.
          if (StudioBotFlags.getInstance().isAgentCriticEnabled()) {
            FileCritic.analyzeFile(project = project, file = virtualFile)
          } else {
            null
          }
        }
      }

    AiCodeEditingActionListener.setCodeEditingAction(
      AiCodeEditingActionListener.CodeEditingAction.AI_CODE_GENERATION
    )
    // Groups the write into one labelled local history action; finish sits in finally so the
    // action is closed even if the write throws.
    val localHistoryAction =
      LocalHistory.getInstance()
        .startAction("Agent Mode - write file", DEFAULT_GEMINI_ACTIVITY_ID)
    try {
      // The Error and NoChangeNeeded branches both returned, so checkResult can only be Ok at this
      // point.
      val document = (checkResult as FileCheckResult.Ok).document
      WriteCommandAction.runWriteCommandAction(
        project,
        Runnable {
          // The text is set and the document saved inside one write command, so the file on disk
          // matches what was approved.
          document.setText(args.text)
          FileDocumentManager.getInstance().saveDocument(document)
          if (errorsBeforeWrite != null) {
            // Document edits are flushed only when a baseline exists, so the analysis after the
            // write sees the new text.
            FileCritic.flushDocumentEdits(project = project, document = document)
          }
        },
      )
    } finally {
      localHistoryAction.finish()
    }

    val errChanges =
      if (errorsBeforeWrite == null) {
        null
      } else {
        // Compares the file after the write against the baseline to find warnings that the write
        // introduced.
        FileCritic.analyzeChanges(
          project = project,
          file = virtualFile,
          baseline = errorsBeforeWrite,
        )
      }

    // Publish any introduced errors into the state machine's diff state so UIs can render them.
    val errorItems = errChanges?.introduced.orEmpty().filter { it.severity == Warning.Severity.ERROR }.map { it.description }
    (_state.value as? DiffComputed)
      ?.let { computed ->
        if (errorItems.isNotEmpty()) {
          // Only ERROR-severity descriptions are published, and only when there are some and the
          // state is still DiffComputed.
          _state.value = computed.copy(newErrors = errorItems)
        }
      }

    // The change counts as auto-approved only when no user decision was involved.
    val fileChange =
      FileChange(
        virtualFile = virtualFile,
        diff = diff,
        isNewFile = isNewFile,
        isAutoApproved =
          effectiveDecision ==
            UserApprovalProvider
              .ApprovalStatus
              .AutoApproved,
      )
    // The change is recorded only if the context has a changes collection; the Response below
    // carries it either way.
    context.changes?.add(fileChange)
    val responseText =
      if (errChanges == null || errChanges.introduced.isEmpty()) {
        "file was written"
      } else {
        // When errors were introduced, they are appended to the status text so the caller sees
        // that the write succeeded but broke something.
        errChanges.describe("file was written")
      }

    // The status is OK even when errors were introduced.
    return Response(
      status = responseText,
      changes = listOf(fileChange),
      toolExecutionStatus = Response.ToolExecutionStatus.OK,
    )
  }
}
