package com.google.aiplugin.agents.tools.read

import com.android.tools.idea.studiobot.AiExcludeService
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileUtil
import com.intellij.psi.search.GlobalSearchScope

/**
 * Tool to retrieve the text content of a file specified by its absolute path.
 *
 * This class implements the Tool interface to provide access to file contents
 * using an absolute path. It refreshes the virtual filesystem before reading
 * to ensure the most up-to-date content is retrieved.
 */
class GetFileTextByPathTool : Tool<AbsolutePath> {
  override val name = "get_file_text_by_path"

  @Suppress("ktlint:standard:max-line-length")
  override val description =
    """
        Retrieves the text content of a file using its path relative to project root.
        Use this tool to read file contents when you have the file's absolute path.
        Requires an absolutePath parameter specifying the file location.
        Returns one of these responses:
        - The file's content if the file exists and belongs to the project
        - error "file not found" if the file doesn't exist
        - error "file not in project" if the file is outside project scope
        - error "file blocked by aiexclude" if the file is blocked by a .aiexclude file in the project
        Note: Automatically refreshes the file system before reading
    """

  /** Name of the last file successfully read. */
  private var readFileName: String? = null

  /**
   * Only the part after the last '/' is shown, so "/src/app/Main.kt" becomes "Reading Main.kt...".
   * A path with no '/' is shown whole.
   */
  override fun getDisplayText(args: AbsolutePath) =
    "Reading ${args.absolutePath.substringAfterLast("/")}..."

  override suspend fun handle(project: Project, args: AbsolutePath): Response {
    // Refreshing first syncs the virtual filesystem with disk, so a file created or changed
    // outside the IDE is found with current content. Null means nothing exists at that path.
    val file =
      LocalFileSystem.getInstance().refreshAndFindFileByPath(args.absolutePath)
        ?: return Response(null, "file not found")

    // The remaining checks run in one read action. Each later failure returns its own error
    // Response from the lambda, and that Response becomes the tool's result.
    return runReadAction {
        // Exclusion is checked before scope, so an excluded file outside the project reports
        // "blocked by aiexclude", not "not in project".
        if (AiExcludeService.getInstance(project).isFileExcluded(file)) {
          return@runReadAction Response(null, "file blocked by aiexclude")
        }

        // allScope covers libraries and SDKs as well as project content, so library sources pass
        // this check.
        val scope = GlobalSearchScope.allScope(project)
        if (scope.contains(file)) {
          // Set only on a successful read. Failed calls leave the previous name in place.
          readFileName = file.name
          return@runReadAction Response(VirtualFileUtil.readText(file))
        } else {
          return@runReadAction Response(null, "file not in project")
        }
      }
  }
}
