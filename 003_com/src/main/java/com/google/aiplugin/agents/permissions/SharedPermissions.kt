package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.permissions.FilePermission.FileOperation
import com.google.aiplugin.agents.permissions.FilePermission.FileOperations
import com.google.aiplugin.agents.permissions.FilePermission.FileType
import com.google.aiplugin.agents.permissions.FilePermission.FileTypes

/** The permissions the requests of the agent's tools are decided by. */
object SharedPermissions {
  val READ_URL_PERMISSION = UrlPermission("read_url", "Read URLs")
  val EXECUTE_PERMISSION = ExecutePermission("execute", "Run commands")

  /** Every file permission a [FilePermissionRequest] can suggest; sensitive ones only outside the project. */
  val ALL_FILE_PERMISSIONS: List<Permission> =
    listOf(FileOperations.READ_AND_LIST, FileOperations(FileOperation.WRITE), FileOperations.DELETE_AND_RENAME).flatMap { o ->
      listOf(FileTypes.NON_SENSITIVE, FileTypes(FileType.FILE, true), FileTypes(FileType.DIRECTORY, true), FileTypes.SENSITIVE_ONLY)
        .flatMap { t ->
          listOfNotNull(FilePermission.create(o, t),
            if (t == FileTypes.SENSITIVE_ONLY) null else ProjectFilePermission.create(o, t, PermissionState.STATE_ASK))
        }
    }
}
