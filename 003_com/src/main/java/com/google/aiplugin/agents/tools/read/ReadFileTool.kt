/*
 * Declares the read_file tool. Its annotations tell the model when to use the tool and which error
 * strings it may get back. Its display texts label the running and finished states, and a factory
 * builds a new ReadFileToolHandler for each call. The handler gets the same file system this tool
 * was built with, so a caller can pass its own VirtualFileSystem in place of the local one.
 */
package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.File

@ToolDescription(
    summary = "Retrieves the text content of a file using its absolute path",
    description =
        "Use this tool to read file contents when you have the file's absolute path. Do not attempt to read a path that hasn't been previously mentioned.",
    examples = [],
)
@ToolResult(
    description =
        "Returns one of these responses:\n" +
            "- The file's content if the file exists and belongs to the project\n" +
            "- error \"$FILE_NOT_FOUND\" if the file doesn't exist\n" +
            "- error \"$FILE_NOT_IN_PROJECT\" if the file is outside project scope\n" +
            "- error \"$FILE_BLOCKED_BY_AIEXCLUDE\" if the file is blocked by a .aiexclude file in the project\n" +
            "- error \"$COULD_NOT_GET_DOCUMENT\" if the file is a directory or binary or too large",
)
/**
 * Defaults to the platform's local file system; the handler falls back to the jar file system by
 * itself.
 */
class ReadFileTool(private val localFileSystem: VirtualFileSystem = LocalFileSystem.getInstance()) :
  Tool<ReadFileArgs> {
  override val name = "read_file"
  override val icon = BasicToolIcon.READ

  override fun getRunningDisplayText(args: ReadFileArgs): String {
    // File(...).name keeps only the last path segment, so /a/b/Main.kt shows as "Reading Main.kt".
    return "Reading ${File(args.absolutePath).name}"
  }

  override fun getCompletedDisplayText(args: ReadFileArgs): String {
    return "Read ${File(args.absolutePath).name}"
  }

  override fun createHandler(context: ToolContext, args: ReadFileArgs) =
    ReadFileToolHandler(context, localFileSystem, args)
}
