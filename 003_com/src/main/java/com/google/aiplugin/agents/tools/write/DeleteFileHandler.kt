/*
 * Fixes the arguments to DeleteFileArgs and derives the permission request as a write request on
 * the target file, built anew on each read.
 */
package com.google.aiplugin.agents.tools.write

import com.google.aiplugin.agents.permissions.FilePermissionRequest
import com.google.aiplugin.agents.permissions.PermissionRequest
import java.io.File

/** Handles file deletion requests within the agent environment. */
sealed interface DeleteFileHandler : SingleFileEditHandler {
  override val args: DeleteFileArgs

  override val permissionRequest: PermissionRequest
    get() = FilePermissionRequest.requestWrite(context, File(args.absolutePath))
}
