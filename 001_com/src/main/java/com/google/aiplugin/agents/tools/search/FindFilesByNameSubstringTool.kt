package com.google.aiplugin.agents.tools.search

import com.android.tools.idea.studiobot.AiExcludeService
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore

/** The part of a file name to look for. */
data class NameSubstring(val nameSubstring: String)

/** Finds the files under the project's folder whose names contain a text, leaving out those `.aiexclude` blocks. */
class FindFilesByNameSubstringTool : Tool<NameSubstring> {
  override val name = "find_files_by_name_substring"

  override val description =
    """
        Finds the project's files whose name contains nameSubstring, ignoring case.
        Returns their absolute paths, one a line, or error "no files found".
    """.trimIndent()

  override fun getDisplayText(args: NameSubstring) = "Finding files named like ${args.nameSubstring}..."

  override suspend fun handle(project: Project, args: NameSubstring): Response {
    // The refresh syncs with the disk, which a read action must not wait for.
    val root = project.basePath?.let { LocalFileSystem.getInstance().refreshAndFindFileByPath(it) }
    return runReadAction {
      val found = mutableListOf<String>()
      if (root != null) VfsUtilCore.iterateChildrenRecursively(root, null) { file ->
        if (!file.isDirectory && file.name.contains(args.nameSubstring, ignoreCase = true) && !AiExcludeService.getInstance(project).isFileExcluded(file)) found += file.path
        true
      }
      if (found.isEmpty()) Response(null, "no files found") else Response(found.joinToString("\n"))
    }
  }
}
