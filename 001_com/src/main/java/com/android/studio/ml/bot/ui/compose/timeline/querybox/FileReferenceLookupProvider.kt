/*
 * Finds project files for `@` completions. It walks the virtual file tree below the project's base
 * path inside a read action, skips excluded content, and turns each matching file into a
 * reference.
 */
package com.android.studio.ml.bot.ui.compose.timeline.querybox

import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile

/** The files under the project's folder whose names start with the `@` word typed, ignoring case, as references to attach. */
class FileReferenceLookupProvider : ReferenceLookupProvider {
  override suspend fun getReferencesByPrefix(prefix: String, project: Project, maxReferences: Int): List<QueryReference> = readAction {
    // Null when the project has no base path or that path is not found on the local file system;
    // the result is then empty.
    val root = project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }
    val found = mutableListOf<VirtualFile>()
    // The walk stops as soon as the visitor returns false, so it ends once maxReferences files
    // have been collected.
    if (root != null) VfsUtilCore.iterateChildrenRecursively(root, { !ProjectFileIndex.getInstance(project).isExcluded(it) }) { file ->
      if (!file.isDirectory && file.name.startsWith(prefix, ignoreCase = true)) found += file
      found.size < maxReferences
    }
    found.map { FileReference(it, project, null, null) }
  }
}
