/*
 * Chat tool that replaces a project file's whole text only after the user approves a diff. handle
 * checks in a read action that the path names a file in project content with a document, publishes
 * the path and diff to the controller, suspends for the decision, then writes and saves the
 * document in a write command if approved.
 */
package com.android.studio.ml.bot.agents.tools

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.LocalFileSystem

class ReplaceFileTextByPathChatTool : Tool<ReplaceFileTextByPathChatToolArgs>,
    RenderableTool<ReplaceFileTextByPathChatToolArgs> {

  /**
   * Shared state: handle sets path and diff here and reads approved after waiting.
   */
  override val controller: ReplaceFileTextByPathChatToolController =
    ReplaceFileTextByPathChatToolController()

  override val name = "write_file"
  override val description = """
        Writes the given text to the specified file.
        Use this tool to modify the entire contents of a file using an absolute path.
        Requires two parameters:
        - absolutePath: The path to the target file
        - text: The new content to write to the file
        Returns one of these responses:
        - "ok" if the file was successfully updated
        - error "file not found" if the file doesn't exist
        - error "file not in project" if the file is not part of the project
    """

  override suspend fun handle(
    project: Project, args: ReplaceFileTextByPathChatToolArgs
  ): Response {
    // 1. Read result.
    var document: Document? = null

    // The lambda yields a status string and stores the document in the outer variable for the
    // later steps.
    val readResult = runReadAction {
      val file = LocalFileSystem.getInstance().findFileByPath(args.absolutePath)
      if (file == null) {
        "file not found"
      } else if (!ProjectFileIndex.getInstance(project).isInContent(file)) {
        "file not in project"
      } else {
        document = FileDocumentManager.getInstance().getDocument(file)
        if (document == null) "file not found" else "ok"
      }
    }
    if (readResult != "ok") {
      return Response(error = readResult)
    }
    // 2. Suspend and get approval
    controller.path.value = args.absolutePath
    // Diff of the file's current text against the proposed text, shown for approval.
    controller.diff.value = getDiff(
        before = document!!.text, after = args.text
    )
    controller.waitForDecision()

    // 3. Return response
    if (controller.approved == true) {
      // Runs only on an explicit true approval; setText followed by saveDocument writes the new
      // text to disk.
      WriteCommandAction.runWriteCommandAction(project) {
        document!!.setText(args.text)
        FileDocumentManager.getInstance().saveDocument(document!!)
      }
      return Response(response = "ok")
    }
    return Response(response = "User rejected the proposed change.")
  }
}
