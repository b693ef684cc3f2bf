/*
 * Defines permissions that cover a set of file operations on a range of file kinds, either inside
 * the project or outside it. The permission's label, hint and icon are all built from those three
 * settings, and the label is passed both as the Permission id and as its display name. match first
 * filters a FilePermissionRequest by operation, kind and location. It then decides from saved
 * state: a SimplePermissionState gives one answer, while a FilePermissionState approves or denies
 * by included and excluded folders. FileType.getFileType classifies a path, and FileTypes uses the
 * declaration order of FileType to express ranges.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.permissions.FilePermission.FileOperation.LIST
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import java.io.File

/**
 * For READ_AND_LIST on NON_SENSITIVE outside the project this gives "Read and list files and
 * folders outside the project". Sensitive-only permissions get no location suffix and are asserted
 * never to be in the project.
 */
private fun constructDisplayName(
  operations: FilePermission.FileOperations,
  fileTypes: FilePermission.FileTypes,
  inProject: Boolean,
) =
  buildString {
    append(operations.capitalizedVerb())
    append(" ")
    append(fileTypes.displayName())
    if (fileTypes == FilePermission.FileTypes.SENSITIVE_ONLY) {
      assert(!inProject)
    } else if (inProject) {
      append(" in the project")
    } else {
      append(" outside the project")
    }
  }

/**
 * In-project hints use the plain verbs and type names, while outside hints use the explained
 * forms. For example, WRITE on exact FILE outside gives "Allows the agent to write (create or
 * overwrite) non-sensitive files outside the project directory".
 */
private fun constructHint(
  operations: FilePermission.FileOperations,
  fileTypes: FilePermission.FileTypes,
  inProject: Boolean,
) =
  buildString {
    append("Allows the agent to ")
    if (inProject) {
      append(operations.verb())
      append(" ${fileTypes.displayName()}")
    } else {
      append(operations.verbWithExplanation())
      append(" ${fileTypes.displayNameWithExplanation()}")
      append(" outside the project directory")
    }
  }

/**
 * Allows [operations] on [fileTypes] in the folders a [FilePermissionState] includes, outside the
 * project or, with [inProject], in it.
 */
open class FilePermission(val operations: FileOperations, val fileTypes: FileTypes, val inProject: Boolean = false) :
  Permission(
    constructDisplayName(operations, fileTypes, inProject),
    constructDisplayName(operations, fileTypes, inProject),
    constructHint(operations, fileTypes, inProject),
    if (FileOperation.READ in operations) BasicToolIcon.READ else BasicToolIcon.EDIT,
  ) {
  override val defaultState: PermissionState = FilePermissionState()

  /** Exclusions are checked before inclusions; a [SimplePermissionState] decides alone. */
  override fun match(context: ToolContext, request: PermissionRequest, state: PermissionState): PermissionDecision? {
    // A request passes only if its operation and type are covered and its in-project status equals
    // this permission's, so one request never matches both an in-project and an outside
    // permission.
    if (request !is FilePermissionRequest || request.operation !in operations || request.type !in fileTypes ||
      ProjectFilePermission.isInProject(request.file, context.project) != inProject) return null
    if (state is SimplePermissionState) return state.decision
    if (state !is FilePermissionState) return null
    // A folder covers itself and anything below it, and a folder whose path is "*" covers every
    // file.
    fun covers(folders: List<File>) = folders.any { it.path == "*" || FileUtil.isAncestor(it, request.file, false) }
    // When neither list covers the file, null leaves the request to be asked.
    return if (covers(state.excluded)) PermissionDecision.DENIED else if (covers(state.included)) PermissionDecision.APPROVED else null
  }

  /**
   * explained defaults to the plain verb and appears only in hints for permissions outside the
   * project.
   */
  enum class FileOperation(val verb: String, val gerund: String, val explained: String = verb) {
    READ("read", "reading"),
    WRITE("write", "writing", "write (create or overwrite)"),
    LIST("list", "listing"),
    DELETE("delete", "deleting"),
    RENAME("rename", "renaming", "rename (move)"),
  }

  /**
   * Labels list the operations in the order they were passed, so READ_AND_LIST reads "read and
   * list".
   */
  class FileOperations(private vararg val operations: FileOperation) {
    operator fun contains(operation: FileOperation) = operation in operations
    fun verb() = operations.joinToString(" and ") { it.verb }
    fun capitalizedVerb() = verb().replaceFirstChar { it.uppercase() }
    fun verbWithExplanation() = operations.joinToString(" and ") { it.explained }

    companion object {
      val READ_AND_LIST = FileOperations(FileOperation.READ, LIST)
      val DELETE_AND_RENAME = FileOperations(FileOperation.DELETE, FileOperation.RENAME)
    }
  }

  /**
   * Declaration order matters because FileTypes compares entries by ordinal, giving FILE <
   * DIRECTORY < SENSITIVE.
   */
  enum class FileType(val displayName: String, val explained: String) {
    FILE("files", "non-sensitive files"),
    DIRECTORY("folders", "non-sensitive folders"),
    SENSITIVE("sensitive files", "sensitive files (hidden files and folders in the user home, such as keys)");

    companion object {
      /** Anything hidden in the user home is sensitive; what is listed is a folder. */
      fun getFileType(file: File, operation: FileOperation): FileType {
        // The path is expressed relative to the user home with a leading ~. Only entries whose
        // first component below home starts with a dot are sensitive, so ~/.ssh/id_rsa is
        // SENSITIVE but ~/work/.env is not. The sensitive check runs first, so listing a hidden
        // home folder still yields SENSITIVE.
        val home = FileUtil.getLocationRelativeToUserHome(file.absolutePath)
        return if (home.startsWith("~/.") || home.startsWith("~\\.")) SENSITIVE
          else if (operation == LIST || file.isDirectory) DIRECTORY else FILE
      }
    }
  }

  /** Files of [type] alone, or with [exact] false, of every type up to it. */
  data class FileTypes(val type: FileType, val exact: Boolean) {
    /**
     * With exact false, NON_SENSITIVE (type DIRECTORY) covers FILE and DIRECTORY but not
     * SENSITIVE.
     */
    operator fun contains(t: FileType) = if (exact) t == type else t <= type
    private fun covered() = FileType.entries.filter { it in this }
    fun displayName() = covered().joinToString(" and ") { it.displayName }
    fun displayNameWithExplanation() = covered().joinToString(" and ") { it.explained }

    companion object {
      val NON_SENSITIVE = FileTypes(FileType.DIRECTORY, false)
      val SENSITIVE_ONLY = FileTypes(FileType.SENSITIVE, true)
    }
  }

  companion object {
    /**
     * Always builds a permission for files outside the project.
     */
    fun create(operations: FileOperations, fileTypes: FileTypes) = FilePermission(operations, fileTypes)
  }
}

/** A [FilePermission] for files in the project, with one state for all of them. */
class ProjectFilePermission(operations: FileOperations, fileTypes: FileTypes, override val defaultState: PermissionState) :
  FilePermission(operations, fileTypes, true) {
  /**
   * A project with no base path counts every file as outside it.
   */
  companion object {
    fun create(operations: FileOperations, fileTypes: FileTypes, defaultState: SimplePermissionState) =
      ProjectFilePermission(operations, fileTypes, defaultState)

    /** Whether [file] is the project's base folder or below it. */
    fun isInProject(file: File, project: Project) =
      project.basePath?.let { FileUtil.isAncestor(File(it), file, false) } ?: false
  }
}
