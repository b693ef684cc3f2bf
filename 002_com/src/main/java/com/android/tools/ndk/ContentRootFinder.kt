package com.android.tools.ndk

import com.intellij.openapi.vfs.VirtualFile

import java.io.File

/**
 * Find the root for a set of source files by avoiding crossing boundaries specified by barrier folders.
 *
 * @param barrierFolderUrls A vararg of barrier folder urls
 */
class ContentRootFinder(vararg barrierFolderUrls: String) {

    private val barrierFolderPaths: MutableSet<String> = mutableSetOf()
    private val sourceFolderPaths: MutableSet<String> = mutableSetOf()

    init {
        barrierFolderPaths.addAll(barrierFolderUrls.toList().filterNotNull())
    }

    /**
     * A null folder is ignored, so callers may pass an unresolved file without checking first.
     */
    fun addBarrierFolder(folder: VirtualFile?) {
        if (folder != null) {
            barrierFolderPaths.add(folder.path)
        }
    }

    fun addParentAsBarrierFolder(file: VirtualFile?) {
        addBarrierFolder(file?.parent)
    }

    fun addParentAsBarrierFolder(file: File) {
        barrierFolderPaths.add(file.parentFile.path)
    }

    fun addSourceFolders(paths: Collection<String>) {
        sourceFolderPaths.addAll(paths)
    }

    fun addParentAsSourceFolder(sourceFile: File) {
        sourceFolderPaths.add(sourceFile.parent)
    }

    /**
     * Recomputed on every call from the current sets, so folders added later change the result.
     * Each source folder is grouped under the barrier folder that contains it.
     */
    fun roots(): Set<String> = findCommonAncestorsWithRespectToBarrierFolders(barrierFolderPaths, sourceFolderPaths)
}
