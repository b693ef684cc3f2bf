/*
 * Defines the write_file agent tool, which replaces a file's entire contents or creates the file.
 * A fresh call goes through createHandler, which builds an ActiveWriteFileHandler with the tool's
 * live context and shared file system. restoreHandler instead rebuilds a RestoredWriteFileHandler
 * from a stored response, using only a project.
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

/** Tool to overwrite an existing file or create a new file with the given content */
@ToolDescription(
  summary = "Writes the given text to the specified file, creating the file if it doesn't exist",
  instructions =
    "Use this tool to modify the entire contents of a file using an absolute path. " +
      "Use replace_text instead for smaller or more targeted changes. Files can only be created " +
      "if they reside within the project.",
)
/**
 * The success line interpolates SUCCESSFUL_WRITE_MESSAGE, so the string described to the model
 * stays in step with that constant.
 */
@ToolResult(
  description =
    "Returns one of these responses:\n" +
      "- \"$SUCCESSFUL_WRITE_MESSAGE\" if the file was successfully updated\n" +
      "- error \"could not create file\" if the file didn't exist and it could not be created \n" +
      "- error \"file not in project\" if the file is not part of the project\n" +
      "- error \"file blocked by aiexclude\" if the file is blocked by a .aiexclude file in the project",
)
/**
 * The file system defaults to the local one and is passed only to active handlers; restored
 * handlers never receive it.
 */
class WriteFileTool(
  private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance()
) : Tool<WriteFileToolArgs> {

  override val name: String
    get() = WRITE_FILE_TOOL_NAME

  /**
   * Both display texts show only the last path segment, e.g. /p/app/Main.kt gives "Editing
   * Main.kt" while running and "Edited Main.kt" when done.
   */
  override fun getRunningDisplayText(args: WriteFileToolArgs) = "Editing ${File(args.absolutePath).name}"

  override fun getCompletedDisplayText(args: WriteFileToolArgs) = "Edited ${File(args.absolutePath).name}"

  override val icon: BasicToolIcon
    get() = BasicToolIcon.EDIT

  override fun createHandler(context: ToolContext, args: WriteFileToolArgs): WriteFileHandler {
    return ActiveWriteFileHandler(
      tool = this,
      context = context,
      fileSystem = fileSystem,
      args = args,
    )
  }

  override fun restoreHandler(
    project: Project,
    args: WriteFileToolArgs,
    response: Response,
  ): WriteFileHandler {
    return RestoredWriteFileHandler(tool = this, project = project, args = args, response = response)
  }
}
