/*
 * Implements the write_file agent tool, which replaces a whole file's text after user approval.
 * handle finds the file on disk, checks that it is project content and has a document, then gives
 * the controller the path and a diff of old against new text. It suspends until the user decides
 * and writes only on approval. A rejection returns as a normal status, not an error.
 */
package com.android.studio.ml.bot.agents.tools

import androidx.compose.runtime.snapshots.Snapshot
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.LocalFileSystem

class ReplaceFileTextByPathChatTool : Tool<ReplaceFileTextByPathChatToolArgs>, RenderableTool<ReplaceFileTextByPathChatToolArgs> {

  override val name: String = "write_file"

  override val description: String = """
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

  override val controller = ReplaceFileTextByPathChatToolController()

  override suspend fun handle(project: Project, args: ReplaceFileTextByPathChatToolArgs): Response {
    // Set inside the read action and used after it; it is non-null whenever readResult is "ok".
    var document: Document? = null
    // Yields a status string; anything but "ok" is returned as the error and no diff is shown.
    // The refresh syncs with the disk, which a read action must not wait for.
    val file = LocalFileSystem.getInstance().refreshAndFindFileByPath(args.absolutePath)
               ?: return Response(error = "file not found")
    val readResult = runReadAction {
      if (!ProjectFileIndex.getInstance(project).isInContent(file)) {
        return@runReadAction "file not in project"
      }
      document = FileDocumentManager.getInstance().getDocument(file)
                 ?: return@runReadAction "could not get document"

      "ok"
    }
    if (readResult != "ok") {
      return Response(error = readResult)
    }


    // Both fields change in one mutable snapshot, so the UI never sees a new path with an old
    // diff.
    Snapshot.withMutableSnapshot {
      controller.path = args.absolutePath
      controller.diff = getDiff(document!!.text, args.text)
    }
    // Comparing with true treats any value other than true as a rejection.
    controller.waitForDecision()
    if (controller.approved == true) {
      // As a write command the change runs under the write lock and can be undone; saving writes
      // the new text to disk at once.
      WriteCommandAction.runWriteCommandAction(project) {
        document!!.setText(args.text)
        FileDocumentManager.getInstance().saveDocument(document!!)
      }
      return Response(status = "ok")
    }
    return Response(status = "User rejected the proposed change.")
  }
}
