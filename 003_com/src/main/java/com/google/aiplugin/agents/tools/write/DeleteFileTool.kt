/*
 * Defines the delete_file agent tool: annotations describe it and its response strings, display
 * text shows the file name, and handler creation either starts a fresh ActiveDeleteFileHandler or
 * rebuilds one from an earlier response.
 */
package com.google.aiplugin.agents.tools.write

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.File

/** Tool for deleting a file. */
@ToolDescription(
  summary = "Deletes a file from the project given its absolute path",
  description = "Does not support deleting directories, only files",
  examples = [],
)
/**
 * These strings mirror the status and error texts that the active handler returns.
 */
@ToolResult(
  description =
    "Returns one of these responses:\n" +
      "- \"file was deleted\" if the file was successfully deleted\n" +
      "- error \"file not found\" if the file doesn't exist\n" +
      "- error \"path is a directory, not a file\" if the path points to a directory\n" +
      "- error \"file not in project\" if the file is not part of the project\n" +
      "- error \"file blocked by aiexclude\" if the file is blocked by a .aiexclude file in the project\n" +
      "- error \"User rejected the proposed change.\" if the user rejects the deletion"
)
/**
 * The file system defaults to the local one and can be swapped at construction; each handler
 * created gets this same instance.
 */
class DeleteFileTool(
  private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance(),
) : Tool<DeleteFileArgs> {
  override val name: String = "delete_file"
  override val icon = BasicToolIcon.DELETE

  /**
   * Only the last path segment is shown, so /a/b/Foo.kt gives "Deleting Foo.kt".
   */
  override fun getRunningDisplayText(args: DeleteFileArgs): String =
    "Deleting ${File(args.absolutePath).name}"

  override fun getCompletedDisplayText(args: DeleteFileArgs): String =
    "Deleted ${File(args.absolutePath).name}"

  override fun createHandler(context: ToolContext, args: DeleteFileArgs): DeleteFileHandler {
    return ActiveDeleteFileHandler(this, context, fileSystem, args)
  }

  /**
   * Restoring needs only the project, the arguments and the earlier Response, not a ToolContext.
   */
  override fun restoreHandler(
    project: Project,
    args: DeleteFileArgs,
    response: Response,
  ): DeleteFileHandler {
    return RestoredDeleteFileHandler(this, project, args, response)
  }
}
