@file:JvmName("ContentRootFinderKt")

package com.android.tools.ndk

import com.google.common.annotations.VisibleForTesting
import com.intellij.openapi.util.io.FileUtil

import java.io.File

/**
 * From a set of candidate barrier folders, find distinct ones (i.e. not ancestors of each other).
 *
 * @param paths candidate barrier folders
 * @return the distinct barrier folders
 */
@VisibleForTesting
fun findDistinctBarrierFolders(paths: Set<String>): Set<String> {
    val result: MutableSet<String> = LinkedHashSet()
    for (child in paths) {
        var isContained = false
        for (parent in paths) {
            // Strict, so a path does not count as its own ancestor. Only the outermost barriers
            // remain: {/a, /a/b, /c} gives {/a, /c}.
            if (FileUtil.isAncestor(parent, child, /*strict*/ true)) {
                isContained = true
                break
            }
        }
        if (!isContained) {
            result.add(child)
        }
    }
    return result
}

/**
 * Check whether any given source folder has an ancestor that is a barrier folder, and return it if so. Otherwise,
 * return the given source folder.
 *
 * @param barrierFolderPaths only distinct barrier folders
 * @param sourceFolderPath a source folder
 * @return closest ancestor as barrier folder or sourceFolderPath
 */
@VisibleForTesting
fun findAncestorBarrierFolder(barrierFolderPaths: Set<String>, sourceFolderPath: String): String {
    // Non-strict, so a source folder equal to a barrier maps to that barrier. With distinct
    // barriers, at most one can contain the path.
    return barrierFolderPaths.find { FileUtil.isAncestor(it, sourceFolderPath, /*strict*/ false) } ?: sourceFolderPath
}

/**
 * Find the roots for a set of source files by avoiding crossing boundaries specified by barrier folders.
 *
 * The current roots are stored in a map. Keys are distinct barrier folders (or the source folder itself when it has
 * no barrier folder ancestor), and values are the common ancestor of the source folders within the respective
 * barrier folder.
 *
 * @param barrierFolderUrls the barrier folder urls
 * @param sourceFolderUrls the source folder urls
 * @return the content roots in source folders
 */
@VisibleForTesting
fun findCommonAncestorsWithRespectToBarrierFolders(
    barrierFolderUrls: Set<String>,
    sourceFolderUrls: Set<String>
): Set<String> {
    val distinctBarrierFolderUrls = findDistinctBarrierFolders(barrierFolderUrls)
    val map: MutableMap<String, String> = mutableMapOf()
    for (sourceFolder in sourceFolderUrls) {
        val folder = findAncestorBarrierFolder(distinctBarrierFolderUrls, sourceFolder)
        // The first source folder seen for a barrier becomes that group's root as it is.
        if (folder !in map.keys) {
            map[folder] = sourceFolder
        } else {
            // Narrows the group's root to the common ancestor. For /a/x and /a/y/z under barrier
            // /a, the root becomes /a.
            map[folder] = FileUtil.findAncestor(File(map[folder]!!), File(sourceFolder))!!.path
        }
    }
    // An empty set of source folders gives an empty result.
    return map.values.toSet()
}
