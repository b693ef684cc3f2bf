package com.google.aiplugin.agents.tools.read

import com.android.tools.idea.studiobot.AiExcludeService
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.gson.GsonBuilder
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileUtil

/**
 * Tool to retrieve text content from all open files in IntelliJ editors.
 *
 * This class implements the Tool interface to provide access to text content
 * from all files currently open in IntelliJ editors. It retrieves the content
 * of each open file that is not blocked by aiexclude and returns the entries,
 * each holding the file path and its text, joined into a bracketed list.
 */
class GetAllOpenFileTextsTool : Tool<NoArgs> {
  @Suppress("ktlint:standard:max-line-length")
  override val name = "get_all_open_file_texts"

  @Suppress("ktlint:standard:max-line-length")
  override val description = """
        |Returns text of all currently open files in the IDE editor.
        |Returns an empty list if no files are open.
        |
        |Use this tool to explore current open editors.
        |Returns a JSON array of objects containing file information:
        |    - path: Absolute path
        |    - text: File text
        """.trimMargin()

  /** Writes each entry as a JSON object, its text escaped as JSON needs and otherwise as it is. */
  private val gson = GsonBuilder().disableHtmlEscaping().create()

  override suspend fun handle(project: Project, args: NoArgs): Response {
    // Sorting by file name gives a stable order no matter how the tabs are arranged. sortedBy is
    // stable, so files with the same name keep their editor order.
    val sortedFiles = FileEditorManager.getInstance(project).openFiles.sortedBy { it.name }
    val aiExcludeService = AiExcludeService.getInstance(project)
    // Excluded files are dropped silently, not reported as errors. If every open file is excluded,
    // or none is open, joinToString yields "[]".
    val openFiles =
      sortedFiles.filterNot {
        aiExcludeService.isFileExcluded(it)
      }

    return Response(
      openFiles
        .mapNotNull { file ->
          gson.toJson(mapOf("path" to file.path, "text" to VirtualFileUtil.readText(file)))
        }
        .joinToString(",\n", "[", "]")
    )
  }
}
