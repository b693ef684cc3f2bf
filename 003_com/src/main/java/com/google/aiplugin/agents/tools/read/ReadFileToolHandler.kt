/*
 * Resolves an absolute path to a virtual file and, under a read lock, asks the project's exclusion
 * service whether the file may be shared. It returns either the document text or an error
 * Response. Each outcome pairs a ToolExecutionStatus with one of the status strings from
 * ReadFileToolKt, which match the ones the read_file tool describes to the model.
 */
package com.google.aiplugin.agents.tools.read

import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.AiExcludeService.ExclusionStatus
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Response.ToolExecutionStatus
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.JarFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem

class ReadFileToolHandler(
    override val context: ToolContext,
    private val localFileSystem: VirtualFileSystem,
    override val args: ReadFileArgs,
) : ToolHandler {
    /**
     * Set to the file's name only when its text is returned; every error path leaves it null.
     */
    private var readFileName: String? = null

    override suspend fun handle(): Response {
        // The local file system is tried first, then the jar file system for paths inside
        // archives. Each lookup refreshes before it searches, so a file created on disk since the
        // last scan can still be found.
        val file =
            localFileSystem.refreshAndFindFileByPath(args.absolutePath)
                ?: JarFileSystem.getInstance().refreshAndFindFileByPath(args.absolutePath)
                ?: return Response(
                    toolExecutionStatus = ToolExecutionStatus.ERR_FILE_NOT_FOUND,
                    status = FILE_NOT_FOUND,
                )

        return runReadAction {
            when (AiExcludeService.getInstance(context.project).getExclusionStatus(file)) {
                ExclusionStatus.ALLOWED -> {
                    val document =
                        runReadAction { FileDocumentManager.getInstance().getDocument(file) }

                    // A null document is reported with the ERR_FILE_NOT_FOUND execution status but
                    // the more specific COULD_NOT_GET_DOCUMENT text.
                    if (document == null) {
                        Response(
                            status = COULD_NOT_GET_DOCUMENT,
                            toolExecutionStatus = ToolExecutionStatus.ERR_FILE_NOT_FOUND,
                        )
                    } else {
                        readFileName = file.name
                        Response(toolExecutionStatus = ToolExecutionStatus.OK, status = document.text)
                    }
                }
                ExclusionStatus.NOT_IN_PROJECT_OR_VCS ->
                    Response(
                        toolExecutionStatus = ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT,
                        status = FILE_NOT_IN_PROJECT,
                    )
                // A file that is still being indexed gets the same answer as an excluded one, so
                // the model sees it as blocked rather than readable.
                ExclusionStatus.EXCLUDED_BY_AIEXCLUDE, ExclusionStatus.EXCLUDED, ExclusionStatus.INDEXING ->
                    Response(
                        toolExecutionStatus = ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
                        status = FILE_BLOCKED_BY_AIEXCLUDE,
                    )
                ExclusionStatus.EXCLUDED_BY_GITIGNORE ->
                    Response(
                        toolExecutionStatus = ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE,
                        status = FILE_BLOCKED_BY_GITIGNORE,
                    )
            }
        }
    }
}
