/*
 * Links a write_file call to a request for write leave on its file.
 */
package com.google.aiplugin.agents.tools.write

import com.google.aiplugin.agents.permissions.FilePermissionRequest
import com.google.aiplugin.agents.permissions.PermissionRequest
import java.io.File

/** Handles a call of the write_file tool. */
sealed interface WriteFileHandler : SingleFileEditHandler {
  override val args: WriteFileToolArgs

  /**
   * Worked out again on each read, from the context and the path in args; the text being written
   * plays no part.
   */
  override val permissionRequest: PermissionRequest
    get() = FilePermissionRequest.requestWrite(context, File(args.absolutePath))
}
