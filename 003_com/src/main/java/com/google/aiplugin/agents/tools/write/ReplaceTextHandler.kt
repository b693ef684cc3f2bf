/*
 * Links a replace_text call to a request for write leave on its file.
 */
package com.google.aiplugin.agents.tools.write

import com.google.aiplugin.agents.permissions.FilePermissionRequest
import com.google.aiplugin.agents.permissions.PermissionRequest
import java.io.File

/** Handles a call of the replace_text tool. */
sealed interface ReplaceTextHandler : SingleFileEditHandler {
  override val args: ReplaceTextArgs

  /**
   * Worked out again on each read, from the context and path; replacing text needs the same write
   * leave as writing the whole file.
   */
  override val permissionRequest: PermissionRequest
    get() = FilePermissionRequest.requestWrite(context, File(args.absolutePath))
}
