/*
 * Supplies the filters for the reranking chain, each also wrapped as a suspend lambda so it fits a
 * rankers list.
 */
package com.google.aiplugin.rag.internal

import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.VirtualFile

internal suspend fun checkValid(project: Project, virtualFiles: List<VirtualFile>): List<VirtualFile> {
  // The project file index is queried inside readAction, which runs the block under a read lock.
  return readAction {
    val projectFileIndex = ProjectRootManager.getInstance(project).fileIndex
    virtualFiles.filter { it.isValid && projectFileIndex.isInProject(it) }
  }
}

internal fun checkValidRanker(project: Project): suspend (List<VirtualFile>) -> List<VirtualFile> = { virtualFiles: List<VirtualFile> ->
  checkValid(project, virtualFiles)
}

internal fun checkSharable(project: Project, virtualFiles: List<VirtualFile>): List<VirtualFile> {
  return virtualFiles.filter { virtualFile -> !isContextSharingDenied(virtualFile, project) }
}

internal fun checkSharableRanker(project: Project): suspend (List<VirtualFile>) -> List<VirtualFile> = { virtualFiles: List<VirtualFile> ->
  checkSharable(project, virtualFiles)
}

internal fun canonicalizeResources(virtualFiles: List<VirtualFile>): List<VirtualFile> {
  val filesGroupedByCanonicalPath = virtualFiles.groupBy { it.path.replace(Regex("/values-[^/]+/"), "/values/") }
  // Each group keeps its shortest path, so the unqualified res/values file wins; groups from
  // groupBy are never empty.
  return filesGroupedByCanonicalPath.values.mapNotNull { group -> group.minByOrNull { it.path.length } }
}

internal fun canonicalizeResourcesRanker(): suspend (List<VirtualFile>) -> List<VirtualFile> = { virtualFiles: List<VirtualFile> ->
  canonicalizeResources(virtualFiles)
}
