/*
 * Carries the outcome of one tool call: optional status, error, file changes and inline blob, plus
 * an execution status that is OK unless set.
 */
package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.FileChange

/**
 * Represents a response to a [Tool.handle] call.
 */
public data class Response(
  val status: String? = null,
  val error: String? = null,
  val changes: List<FileChange>? = null,
  val inlineData: Blob? = null,
  val toolExecutionStatus: ToolExecutionStatus = ToolExecutionStatus.OK,
) {
  /** How the call ended. */
  enum class ToolExecutionStatus {
    /**
     * Declaration order fixes each constant's ordinal, so inserting one mid-list shifts the
     * ordinals of all that follow.
     */
    OK, ERR_FILE_NOT_FOUND, ERR_FILE_IS_DIRECTORY, ERR_FILE_NOT_IN_PROJECT, ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
    ERR_FILE_BLOCKED_BY_GIT_IGNORE, ERR_IO_EXECPTION, ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE,
    ERR_USER_REJECTED_PROPOSAL, ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT, GRADLE_ERR_MISSING_DATA,
  }
}
