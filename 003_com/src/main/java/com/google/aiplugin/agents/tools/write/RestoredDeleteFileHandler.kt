/*
 * Rebuilds the display state of a file deletion that has already finished, using its saved
 * Response and without touching the file system. The state is set once in init, and handle must
 * never be called.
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

class RestoredDeleteFileHandler(
  override val tool: Tool<*>,
  val project: Project,
  override val args: DeleteFileArgs,
  val response: Response,
) : DeleteFileHandler {
  /**
   * Starts as Initializing but is replaced in init, before any caller can read it.
   */
  private val _state =
    MutableStateFlow<SingleFileEditHandlerState>(SingleFileEditHandlerState.Initializing)
  override val state: StateFlow<SingleFileEditHandlerState> = _state.asStateFlow()

  override val context: ToolContext = ToolContext(project)

  init {
    // Only the exact status "file was deleted" counts as applied, and any other status yields
    // false. content is null because no file text is kept.
    val applied = response.status == "file was deleted"
    _state.value = SingleFileEditHandlerState.Restored(
      file = File(args.absolutePath),
      content = null,
      applied = applied,
      project = this.project,
    )
  }

  override suspend fun handle(): Response {
    throw IllegalStateException("RestoredDeleteFileHandler should not be invoked")
  }
}
