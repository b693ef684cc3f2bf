/*
 * Applies a text replacement to one existing file for an agent tool and reports each stage through
 * a state flow that observers can watch. handle wraps _handle so that a cancellation while the
 * edit is waiting for approval leaves the state marked Rejected. _handle checks that the file can
 * be found, is not excluded and has a document, then replaces the text, computes a diff and gets
 * an approval decision. After approval it writes the text inside a write command and a local
 * history action, and it can compare critic warnings before and after the write. When the old text
 * is absent, generateReplacementErrorDiagnostic builds a hint for the caller.
 */
package com.google.aiplugin.agents.tools.write

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.metrics.AiCodeEditingActionListener
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.FileChange
import com.android.studio.ml.bot.agents.tools.getDiff
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.getPermissionApproval
import com.google.aiplugin.agents.localhistory.DEFAULT_GEMINI_ACTIVITY_ID
import com.google.aiplugin.agents.permissions.PermissionRequest
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.agents.tools.analyze.FileCritic
import com.google.aiplugin.agents.tools.analyze.Warning
import com.intellij.history.LocalHistory
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jetbrains.annotations.VisibleForTesting

internal class ActiveReplaceTextHandler(
  override val tool: Tool<*>,
  override val context: ToolContext,
  private val fileSystem: VirtualFileSystem,
  override val args: ReplaceTextArgs,
) : ReplaceTextHandler {

  /**
   * Starts as Initializing. Each early failure return sets Error first, but a rejection leaves a
   * DiffComputed state whose approval status is Rejected.
   */
  @VisibleForTesting
  val _state: MutableStateFlow<SingleFileEditHandlerState> =
    MutableStateFlow(SingleFileEditHandlerState.Initializing)
  override val state: StateFlow<SingleFileEditHandlerState> = _state.asStateFlow()

  /**
   * Only a DiffComputed state still waiting on AskForPermission becomes Rejected on cancellation;
   * any other state is left as it was.
   */
  override suspend fun handle(): Response {
    return try {
      _handle()
    } catch (e: CancellationException) {
      // Check the current state when cancellation occurs.
      val lastState = _state.value

      // If we were stuck waiting for the user, transition to a Rejected state.
      if (
        lastState is SingleFileEditHandlerState.DiffComputed &&
          lastState.approvalStatus is UserApprovalProvider.ApprovalStatus.AskForPermission
      ) {
        _state.value =
          lastState.copy(approvalStatus = UserApprovalProvider.ApprovalStatus.Rejected)
      }

      // Rethrowing lets the coroutine cancellation keep propagating instead of being turned into a
      // Response.
      throw e
    }
  }

  suspend fun _handle(): Response {
    val project = context.project
    val file = File(args.absolutePath)
    _state.value = SingleFileEditHandlerState.Invoked(file, project)

    val virtualFile =
      try {
        // Refreshing before the lookup lets a file created or changed on disk be found; an
        // IOException becomes an ERR_IO_EXECPTION response.
        fileSystem.refreshAndFindFileByPath(args.absolutePath)
      } catch (e: IOException) {
        val errorMessage = "error accessing file: ${e.message}"
        _state.value = SingleFileEditHandlerState.Error(file, errorMessage, project)
        return Response(
          error = errorMessage,
          toolExecutionStatus = Response.ToolExecutionStatus.ERR_IO_EXECPTION,
        )
      }

    if (virtualFile == null) {
      _state.value = SingleFileEditHandlerState.Error(file, "file not found", project)
      return Response(
        error = "file not found",
        toolExecutionStatus = Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND,
      )
    }

    // Only these three statuses stop the edit; any other status continues.
    val exclusionStatus = AiExcludeService.getInstance(context.project).getExclusionStatus(virtualFile)
    if (exclusionStatus == AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE) {
      val errorMessage = "file blocked by aiexclude"
      _state.value = SingleFileEditHandlerState.Error(file, errorMessage, project)
      return Response(error = errorMessage, toolExecutionStatus = Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE)
    } else if (exclusionStatus == AiExcludeService.ExclusionStatus.EXCLUDED_BY_GITIGNORE) {
      val errorMessage = "file blocked by gitignore"
      _state.value = SingleFileEditHandlerState.Error(file, errorMessage, project)
      return Response(error = errorMessage, toolExecutionStatus = Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE)
    } else if (exclusionStatus == AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS) {
      val errorMessage = "file not in project"
      _state.value = SingleFileEditHandlerState.Error(file, errorMessage, project)
      return Response(error = errorMessage, toolExecutionStatus = Response.ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT)
    }

    // The document lookup runs inside a read action, and a null document is reported with the
    // file-not-found status.
    val document =
      runReadAction { FileDocumentManager.getInstance().getDocument(virtualFile) }
    if (document == null) {
      _state.value = SingleFileEditHandlerState.Error(file, "could not get document", project)
      return Response(
        error = "could not get document",
        toolExecutionStatus = Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND,
      )
    }

    // Only one leading backslash-newline pair is removed, so "\\\nfoo" becomes "foo" while
    // "\\\n\\\nfoo" keeps its second pair.
    val oldText = args.oldText.removePrefix("\\\n")
    val newText = args.newText.removePrefix("\\\n")

    val text = document.text
    if (!text.contains(oldText)) {
      val diagnosticMessage = generateReplacementErrorDiagnostic(text, oldText)
      _state.value = SingleFileEditHandlerState.Error(file, "no occurrences found", project)
      return Response(
        status = "Failed to replace text: no occurrences found",
        error = diagnosticMessage,
        toolExecutionStatus = Response.ToolExecutionStatus.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE,
      )
    }
    // Replaces every occurrence, not just the first, and matches case exactly, like the contains
    // check above.
    val newDocumentText = text.replace(oldText, newText, false)

    // The diff compares the unchanged document text with the replaced text, and both approval
    // states below carry it.
    val diff = getDiff(document.text, newDocumentText)

    // With the permission model on, the permission request decides; otherwise the provider's
    // current status is used, and AutoApproved is used when there is no provider.
    val initialApprovalStatus =
      if (StudioBotFlags.getInstance().isPermissionModelEnabled) {
        getPermissionApproval(context, permissionRequest)
      } else {
        context.userApprovalProvider?.approvalStatus
          ?: UserApprovalProvider.ApprovalStatus.AutoApproved
      }

    // State A: We have the diff and the initial approval status.
    _state.value =
      SingleFileEditHandlerState.DiffComputed(
        file = file,
        newText = newDocumentText,
        diff = diff,
        virtualFile = virtualFile,
        project = project,
        isNewFile = false,
        approvalStatus = initialApprovalStatus,
      )

    // An initial status that is already a Decision is used directly; otherwise this suspends until
    // the provider decides, and it falls back to AutoApproved when no provider exists.
    val decision =
      (initialApprovalStatus as? UserApprovalProvider.ApprovalStatus.Decision)
        ?: context.userApprovalProvider?.waitForApprovalDecision()
        ?: UserApprovalProvider.ApprovalStatus.AutoApproved

    // State B: We have received the user's decision.
    val finalState =
      SingleFileEditHandlerState.DiffComputed(
        file = file,
        newText = newDocumentText,
        diff = diff,
        virtualFile = virtualFile,
        project = project,
        isNewFile = false,
        approvalStatus = decision,
      )
    _state.value = finalState

    // A rejection returns before the critic or any write runs, so the file stays untouched.
    if (decision == UserApprovalProvider.ApprovalStatus.Rejected) {
      return Response(
        error = "User rejected the proposed change.",
        toolExecutionStatus = Response.ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL,
      )
    }

    // The critic checks the file before the edit so that the later comparison has a baseline of
    // warnings.
    val warnings = if (StudioBotFlags.getInstance().isAgentCriticEnabled()) {
      FileCritic.analyzeFile(project, virtualFile)
    } else null

    val localHistory = LocalHistory.getInstance()
    val localHistoryActionDescription = "Agent Mode - replace text"
    AiCodeEditingActionListener.setCodeEditingAction(
      AiCodeEditingActionListener.CodeEditingAction.AI_CODE_GENERATION
    )
    // The history action groups the write for local history, and finally closes it even if the
    // write throws.
    val action = localHistory.startAction(localHistoryActionDescription, DEFAULT_GEMINI_ACTIVITY_ID)

    try {
      WriteCommandAction.runWriteCommandAction(project) {
        document.setText(newDocumentText)
        // Saving right away makes the file on disk match the new text before the critic looks at
        // the changes.
        FileDocumentManager.getInstance().saveDocument(document)

        if (warnings != null) {
          FileCritic.flushDocumentEdits(project, document)
        }
      }
    } finally {
      action.finish()
    }

    val msg = "file was written"
    // Only warnings introduced by the edit are compared, and only those with ERROR severity are
    // copied into the state.
    val changes = warnings?.let { FileCritic.analyzeChanges(project, virtualFile, it) }
    val criticErrorItems =
      changes?.introduced.orEmpty().filter { it.severity == Warning.Severity.ERROR }.map { it.description }

    // Update final state with any critic errors
    val finalStateWithCritic = _state.value
    // The state is read again and only updated if it is still a DiffComputed.
    if (criticErrorItems.isNotEmpty() && finalStateWithCritic is SingleFileEditHandlerState.DiffComputed) {
      _state.value = finalStateWithCritic.copy(newErrors = criticErrorItems)
    }

    val fileChange =
      FileChange(
        virtualFile,
        diff,
        isNewFile = false,
        isAutoApproved = decision == UserApprovalProvider.ApprovalStatus.AutoApproved,
      )
    // The change is added to the shared list only when context has one, but it is always returned
    // in the response.
    context.changes?.add(fileChange)
    // Introduced warnings of any severity are described in the output, not just the errors kept in
    // the state.
    val output = if (changes != null && changes.introduced.isNotEmpty()) changes.describe(msg) else msg

    return Response(
      output,
      changes = listOf(fileChange),
      toolExecutionStatus = Response.ToolExecutionStatus.OK,
    )
  }

  private fun generateReplacementErrorDiagnostic(fileText: String, oldText: String): String {
    // 1. Fuzzy Match Attempt
    // Normalize oldText: replace any sequence of whitespace chars (spaces, tabs, newlines) with \s+
    val tokens = oldText.split("\\s+".toRegex()).filter { it.isNotEmpty() }

    // Only attempt fuzzy match if we have tokens
    if (tokens.isNotEmpty()) {
      val pattern = tokens.joinToString("\\s+") { Regex.escape(it) }

      val regex = Regex(pattern, RegexOption.DOT_MATCHES_ALL)
      // Only the first whitespace-insensitive match is reported, quoted exactly as it appears in
      // the file.
      val match = regex.find(fileText)

      if (match != null) {
        return buildString {
          append("no occurrences found. ")
          append("Near-match found (differing only by whitespace/newlines). ")
          append("Did you mean to replace this exact text?\n")
          append("```\n")
          append(match.value) // This gives the exact substring in the file, including original \n and indentation
          append("\n```\n")
          append("Please use the exact text above as `oldText` in your next call.")
        }
      }
    }

    // 2. Trimmed Line Validation (Fallback)
    // Checks if every non-empty line in the search string exists (ignoring indentation) somewhere in the file.
    val searchLines = oldText.lines().map { it.trim() }.filter { it.isNotEmpty() }
    // Membership means equality with a whole trimmed line, so a search line that matches only part
    // of a file line counts as missing.
    val lineRegex = fileText.lines().map { it.trim() }.toSet()

    val missingLines = searchLines.filter { !lineRegex.contains(it) }

    if (missingLines.isNotEmpty()) {
      // At most three missing lines are shown, so five missing lines show three plus "(+ 2 more)".
      val firstFewMissing = missingLines.take(3)
      val missingStr = firstFewMissing.joinToString("\n") { ">> $it" }
      val suffix = if (missingLines.size > 3) "\n... (+ ${missingLines.size - 3} more)" else ""

      return buildString {
        append("no occurrences found. ")
        append(
          "Some lines in your `oldText` do not match the file even when trimmed (ignoring indentation). "
        )
        append("Examples of missing lines:\n")
        append(missingStr)
        append(suffix)
        append("\n")
        append("Please read the file again and verify these lines exist exactly as written.")
      }
    }

    // 3. Fallback
    return "no occurrences found. Please ensure you have the most recent file content using `read_file` before retrying."
  }

  /**
   * Uses the default permission request from ReplaceTextHandler unchanged.
   */
  override val permissionRequest: PermissionRequest
    get() = super.permissionRequest

}
