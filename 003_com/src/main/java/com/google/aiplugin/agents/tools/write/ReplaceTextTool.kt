/*
 * Defines the replace_text agent tool: its annotations give the model usage rules and the list of
 * possible response strings, and the class supplies display labels and builds handlers. A live
 * call goes through createHandler to an ActiveReplaceTextHandler, which also receives the injected
 * file system. A call rebuilt from a saved response goes through restoreHandler, which needs only
 * the project, the args and that response.
 */
package com.google.aiplugin.agents.tools.write

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.File

private const val REPLACE_TEXT_TOOL_NAME = "replace_text"

@ToolDescription(
  summary = "Replaces specific text occurrences in a file with new text",
  instructions =
    """
    Use this tool to make targeted changes without replacing the entire file content. Use this method if the file is large and the change is smaller than the old text. Prioritize this tool among other editing tools. It's more efficient and granular in the most of cases.
    NEVER escape `oldText` or `newText`, that would break the exact literal text requirement.

    If you intend to only replace one instance of the text in the file, you must include at least 3 lines of context BEFORE and AFTER the target text, matching whitespace and indentation precisely. If this string matches multiple locations, or does not match exactly, the tool will not work correctly. If you intend to replace multiple instances of the same text in the file, this context may not be necessary.

    Note: This tool automatically saves the file after modification.
  """,
  examples = [],
)
/**
 * RestoredReplaceTextHandler treats only a status exactly equal to "file was written" as applied,
 * so that wording must stay in step with the response actually produced.
 */
@ToolResult(
  description =
    """
    Returns one of these responses:
    - "file was written" when replacement happened
    - error "file not found" if the file doesn't exist
    - error "file not in project" if the file is not in the project
    - error "could not get document" if the file content cannot be accessed
    - error "no occurrences found" if the old text was not found in the file
    - error "file blocked by aiexclude" if the file is blocked by a .aiexclude file in the project
  """
)
/**
 * fileSystem defaults to the local file system and is handed only to active handlers; restored
 * handlers never read it.
 */
class ReplaceTextTool(
  private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance()
) : Tool<ReplaceTextArgs> {
  override val name: String
    get() = REPLACE_TEXT_TOOL_NAME

  // Only the last path segment is shown: an absolutePath of "/src/app/Main.kt" gives "Editing
  // Main.kt", and File.name does no disk access.
  override fun getRunningDisplayText(args: ReplaceTextArgs): String =
    "Editing ${File(args.absolutePath).name}"

  override fun getCompletedDisplayText(args: ReplaceTextArgs): String =
    "Edited ${File(args.absolutePath).name}"

  override fun createHandler(
    context: ToolContext,
    args: ReplaceTextArgs,
  ): ReplaceTextHandler = ActiveReplaceTextHandler(this, context, fileSystem, args)

  // The returned handler only reports past state; its handle throws, so it must never be run.
  override fun restoreHandler(
    project: Project,
    args: ReplaceTextArgs,
    response: Response,
  ): ReplaceTextHandler = RestoredReplaceTextHandler(this, project, args, response)
}
