/*
 * Describes a request to perform one file operation on one path and builds the approval dialog for
 * it. The file type is fixed when the request is created, and associatedPermissions names all file
 * permissions as the ones whose match can decide it. The lasting options pick a permission through
 * suggestFileTypes and suggestFilePermission. They then rewrite its state through
 * context.permissions.updateState: inside the project as a single approved or denied state,
 * outside it as included and excluded folder lists.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.permissions.FilePermission.FileOperation
import com.google.aiplugin.agents.permissions.FilePermission.FileOperation.DELETE
import com.google.aiplugin.agents.permissions.FilePermission.FileOperation.LIST
import com.google.aiplugin.agents.permissions.FilePermission.FileOperation.READ
import com.google.aiplugin.agents.permissions.FilePermission.FileOperation.RENAME
import com.google.aiplugin.agents.permissions.FilePermission.FileOperation.WRITE
import com.google.aiplugin.agents.permissions.FilePermission.FileOperations
import com.google.aiplugin.agents.permissions.FilePermission.FileType
import com.google.aiplugin.agents.permissions.FilePermission.FileTypes
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.util.io.FileUtil
import java.io.File

class FilePermissionRequest(
  val context: ToolContext,
  val file: File,
  val operation: FileOperation,
  val type: FileType,
) : PermissionRequest() {

  companion object {
    fun requestRead(context: ToolContext, file: File) = request(context, file, READ)
    fun requestWrite(context: ToolContext, file: File) = request(context, file, WRITE)

    fun request(context: ToolContext, file: File, operation: FileOperation): FilePermissionRequest {
      // The type reflects the file on disk when the request is made; for example, a directory
      // being read becomes DIRECTORY.
      val type = FileType.getFileType(file, operation)
      return FilePermissionRequest(context, file, operation, type)
    }

    fun getDisplayPath(context: ToolContext, file: File): String =
      file
        .run {
          // if inside of the root project folder
          context.project.basePath?.let {
            val profilePath = path
            // Paths under the project base come back relative to it. With base /p/app,
            // /p/app/src/A.kt shows as src/A.kt. /p/apps/x and /p/app itself fall through to the
            // home-relative form, because a separator must follow the base.
            if (
              profilePath.startsWith(it) &&
                profilePath.length > it.length &&
                (profilePath[it.length] == '/' || profilePath[it.length] == '\\')
            ) {
              profilePath.substring(it.length + 1)
            } else null
          }
        }
        ?: run {
          // else if inside of the user home folder
          val path = file.path
          FileUtil.getLocationRelativeToUserHome(path)
        }
  }

  override fun displayName() = buildString {
    append("Permission to ${operation.verb} ")
    append(displayPath())
  }

  fun displayPath(): String = getDisplayPath(context, file)

  override fun associatedPermissions(context: ToolContext): List<Permission> =
    SharedPermissions.ALL_FILE_PERMISSIONS

  override fun getApprovalOptions(context: ToolContext) = run {
    // The third option depends on this: inside the project it switches one project-wide state, and
    // outside it adds the file's folder.
    val inProject = ProjectFilePermission.isInProject(file, context.project)
    val fileTypes = suggestFileTypes()
    ApprovalOptions(
      title = displayName(),
      prompt = "Allow ${operation.gerund} ${file.name}?",
      rationale = createRequestRationale(context),
      options = buildList {
        add("Allow this time" to { PermissionDecision.APPROVED })
        add("Reject" to { PermissionDecision.DENIED })
        add(
          if (inProject) {
            "Allow ${operation.gerund} files in the project" to
              {
                val permission = suggestFilePermission(fileTypes, true)
                context.permissions.updateState(permission) { PermissionState.STATE_APPROVED }
                PermissionDecision.APPROVED
              }
          } else {
            // A file with no parent falls back to the first filesystem root.
            val folder = file.parentFile ?: File.listRoots()[0]
            "Allow ${operation.gerund} ${if (operation == READ) "files" else fileTypes.displayName()} in $folder" to
              {
                val permission =
                  suggestFilePermission(
                    fileTypes,
                    false,
                  )
                context.permissions.updateState(permission) { state ->
                  if (state !is FilePermissionState) {
                    FilePermissionState(listOf(folder))
                  } else {
                    state.copy(
                      included = state.included.filter { !FileUtil.isAncestor(folder, it, true) } + folder
                    )
                  }
                }
                PermissionDecision.APPROVED
              }
          }
        )
        add(
          "Allow ${operation.gerund} all files" to
            {
              val permission =
                suggestFilePermission(
                  fileTypes,
                  false,
                )
              // Targets the permission for files outside the project and replaces both lists, so
              // "*" approves every file and no earlier exclusion remains.
              context.permissions.updateState(permission) { state ->
                if (state !is FilePermissionState) {
                  FilePermissionState(listOf(File("*")), listOf())
                } else {
                  state.copy(included = listOf(File("*")), excluded = listOf())
                }
              }
              PermissionDecision.APPROVED
            }
        )
        add(
          "Never allow ${operation.gerund} files" to
            {
              val permission = suggestFilePermission(fileTypes, inProject)
              // Inside the project a single denied state is enough. Outside it, excluding "*" and
              // clearing inclusions denies every file, because exclusions are checked first.
              context.permissions.updateState(permission) { state ->
                if (inProject) {
                  PermissionState.STATE_DENIED
                } else {
                  if (state !is FilePermissionState) {
                    FilePermissionState(listOf(), listOf(File("*")))
                  } else {
                    state.copy(included = listOf(), excluded = listOf(File("*")))
                  }
                }
              }
              PermissionDecision.DENIED
            }
        )
      },
    )
  }

  /**
   * A sensitive target keeps its exact type, so approval never spreads to sensitive files. Reads
   * and lists widen to files and folders; for example, reading src/A.kt suggests NON_SENSITIVE.
   * Writes, deletions and renames keep just FILE or DIRECTORY.
   */
  private fun suggestFileTypes(): FileTypes {
    val fileTypes = FileTypes(FileType.getFileType(file, operation), true)
    if (fileTypes.contains(FileType.SENSITIVE)) return fileTypes
    return if (operation == READ || operation == LIST) FileTypes.NON_SENSITIVE else fileTypes
  }

  private fun suggestFilePermission(fileTypes: FileTypes, inProject: Boolean): Permission {
    // Related operations are granted together: READ with LIST, DELETE with RENAME, and WRITE
    // alone.
    val operations = when (operation) {
      READ, LIST -> FileOperations.READ_AND_LIST
      DELETE, RENAME -> FileOperations.DELETE_AND_RENAME
      else -> FileOperations(operation)
    }
    return if (inProject) {
      // The project permission starts at STATE_ASK, and each option then overwrites that state
      // through updateState.
      ProjectFilePermission.create(operations, fileTypes, PermissionState.STATE_ASK)
    } else {
      FilePermission.create(operations, fileTypes)
    }
  }

  override fun createRequestRationale(context: ToolContext): String? {
    return super.createRequestRationale(context)
  }
}
