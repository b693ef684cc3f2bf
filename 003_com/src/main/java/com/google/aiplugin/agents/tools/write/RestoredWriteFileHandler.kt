/*
 * Rebuilds the display state of a whole-file write that has already finished, using its saved
 * Response. Unlike the delete and replace handlers, it keeps the requested text as content. The
 * state is fixed in init, and handle must never be called.
 */
package com.google.aiplugin.agents.tools.write

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.project.Project
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RestoredWriteFileHandler(
  override val tool: Tool<*>,
  val project: Project,
  override val args: WriteFileToolArgs,
  val response: Response,
) : WriteFileHandler {
  /**
   * Initializing is replaced in init, so readers only ever see Restored.
   */
  private val _state =
    MutableStateFlow<SingleFileEditHandlerState>(SingleFileEditHandlerState.Initializing)
  override val state: StateFlow<SingleFileEditHandlerState> = _state.asStateFlow()

  override val context: ToolContext = ToolContext(project)

  init {
    // Only the exact status "file was written" counts as applied, and other statuses give false.
    // content is args.text, the text that was requested, and is not re-read from disk.
    val applied = response.status == "file was written"
    _state.value = SingleFileEditHandlerState.Restored(
      file = File(args.absolutePath),
      content = args.text,
      applied = applied,
      project = this.project,
    )
  }

  override suspend fun handle(): Response {
    throw IllegalStateException("RestoredWriteFileHandler should not be invoked")
  }
}
