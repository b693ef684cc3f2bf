package com.android.studio.ml.aiexclude

import com.android.studio.ml.api.AiExcludeServiceImpl.Companion.excludeFilesOutsideProjectInsideVcsCache
import com.android.studio.ml.api.AiExcludeServiceImpl.Companion.isFileInProject
import com.android.studio.ml.api.AiExcludeServiceImpl.Companion.isPathInVcsRoot
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findDocument
import com.intellij.openapi.vfs.toNioPathOrNull
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.util.indexing.FileBasedIndex

/**
 * Utility for parsing contents of `.aiexclude` files to get the list of `ExcludePattern` relevant
 * to a given file.
 */
object ExcludeFileParser {

    private const val DEFAULT_PATTERN = "*"
    private const val AI_EXCLUDE_FILE_NAME = ".aiexclude"
    private const val COMMENT_MARKER = "#"

    // Leading marker that negates an exclude pattern.
    private const val NEGATION_MARKER = "!"
    private const val ESCAPE_MARKER = "\\"
    private const val ESCAPED_NEGATION_MARKER = "\\!"

    /**
     * Walks upward from the file's directory (or the directory itself), collecting every
     * .aiexclude file, nearest first. The walk stops at the first directory that is neither in the
     * project nor under a VCS root, or at the filesystem root. A file with no parent gives an
     * empty list.
     */
    @RequiresReadLock
    fun getExcludeFilesFor(file: VirtualFile, project: Project): List<VirtualFile> {
        val allIgnoreFiles = mutableListOf<VirtualFile>()
        var currentDir: VirtualFile =
            if (file.isDirectory) {
                file
            } else {
                file.parent ?: return emptyList()
            }

        // A directory without a NIO path ends the walk, because the null result never equals true.
        while (
            currentDir.toNioPathOrNull()?.let {
                isFileInProject(currentDir, project) || isPathInVcsRoot(it.toString(), project)
            } == true
        ) {
            allIgnoreFiles.addAll(currentDir.children?.filter { it.name == AI_EXCLUDE_FILE_NAME }
                    ?: emptyList())

            // Move up one directory (or break when no more parents to collect).
            currentDir = currentDir.parent ?: break
        }

        return allIgnoreFiles
    }

    /**
     * Exclude files in the project are read from the index. Exclude files outside the project but
     * under a VCS root are parsed from their document and cached. Any other file throws
     * IllegalArgumentException. Every pattern is anchored to the exclude file's parent directory.
     */
    fun collectPatternsFor(aiExcludeFile: VirtualFile, project: Project): List<ExcludePattern> {
        val fileBasedIndex = FileBasedIndex.getInstance()

        // Collect raw string patterns from index data or from file if it is outside the project.
        val rawPatterns =
            if (isFileInProject(aiExcludeFile, project)) {
                runReadAction {
                    fileBasedIndex.getSingleEntryIndexData(
                        AI_EXCLUDE_INDEX_NAME,
                        aiExcludeFile,
                        project,
                    )
                }
            } else if (isPathInVcsRoot(aiExcludeFile.path, project)) {
                // A cache hit skips reading and parsing the document.
                val cachedPatterns = excludeFilesOutsideProjectInsideVcsCache.getIfPresent(aiExcludeFile)
                val excludePatterns =
                    cachedPatterns
                        ?: aiExcludeFile.findDocument()
                            ?.text
                            ?.let(::parseExcludeRules)
                            // Cache freshly parsed patterns before using them.
                            ?.also { excludeFilesOutsideProjectInsideVcsCache.put(aiExcludeFile, it) }
                            // Return here to not cache empty patterns.
                            ?: return emptyList()

                excludePatterns
            } else {
                throw IllegalArgumentException(
                    ".aiexclude file ${aiExcludeFile.path} is not part of the project or " +
                        "under a VCS root"
                )
            }

        // Map to ExcludePattern objects.
        return rawPatterns?.map { rawPattern ->
            rawPattern.toExcludePattern(directory = aiExcludeFile.parent.path)
        } ?: emptyList()
    }

    /**
     * "!tmp" becomes a negated "tmp". "\!tmp" becomes the literal, non-negated "!tmp", so an
     * escaped marker keeps its "!".
     */
    private fun String.toExcludePattern(directory: String): ExcludePattern {
        val isNegated = startsWith(NEGATION_MARKER)

        val cleanedPattern =
            if (isNegated) {
                this.removePrefix(NEGATION_MARKER)
            } else if (startsWith(ESCAPED_NEGATION_MARKER)) {
                // Strip the escape marker and preserve the rest of the pattern.
                removePrefix(ESCAPE_MARKER)
            } else {
                this
            }

        return ExcludePattern(directory = directory, pattern = cleanedPattern, isNegated = isNegated)
    }

    /**
     * Parses the contents of exclude file:
     * - Ignores comment lines.
     * - Ignores empty lines.
     */
    fun parseExcludeRules(fileContents: String): List<String> {
        // Lines are trimmed before the comment check, so indented comments are skipped too. For
        // example, "# c\n\n  build/ " gives ["build/"], and "" or comment-only text gives ["*"].
        return fileContents
            .lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith(COMMENT_MARKER) }
            // A file without any rules excludes everything.
            .ifEmpty { listOf(DEFAULT_PATTERN) }
    }
}
