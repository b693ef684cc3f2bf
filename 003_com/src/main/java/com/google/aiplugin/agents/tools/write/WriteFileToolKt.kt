/*
 * Holds the write_file tool's name and response strings, plus a helper that creates a file at an
 * absolute path after making any missing parent directories.
 */
@file:JvmName("WriteFileToolKt")

package com.google.aiplugin.agents.tools.write

import com.intellij.openapi.application.writeAction
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.openapi.vfs.VirtualFileUtil
import java.nio.file.Paths

const val WRITE_FILE_TOOL_NAME = "write_file"

const val SUCCESSFUL_WRITE_MESSAGE = "file was written"

private const val COULD_NOT_CREATE_FILE = "could not create file"

private const val FILE_NOT_IN_PROJECT = "file not in project"

private const val FILE_BLOCKED_BY_AIEXCLUDE = "file blocked by aiexclude"

private const val FILE_BLOCKED_BY_GITIGNORE = "file blocked by gitignore"

private const val NO_CHANGE_NEEDED_MESSAGE =
  "no change needed, file already contains the specified content"

/** Create a file under the write lock */
internal suspend fun createFile(
  requestor: Any,
  fileSystem: VirtualFileSystem,
  absolutePath: String,
): VirtualFile? {
  // Runs as a write action because VFS changes need the write lock. createDirectoryIfMissing
  // builds the whole path as directories, including the leaf. The leaf directory is then deleted,
  // and a file with the same name is found or created in its parent. For example, /p/a/B.kt yields
  // file B.kt in /p/a. The result is null if the directories can't be made.
  return writeAction {
    val destinationDirectory = VfsUtil.createDirectoryIfMissing(fileSystem, absolutePath)
    destinationDirectory?.run {
      delete(requestor)
      val destinationFilePath = Paths.get(absolutePath)
      VirtualFileUtil.findOrCreateFile(parent, destinationFilePath.fileName.toString())
    }
  }
}
