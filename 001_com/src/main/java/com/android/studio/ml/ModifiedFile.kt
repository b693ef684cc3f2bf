package com.android.studio.ml

import com.android.tools.idea.studiobot.Citation
import com.intellij.openapi.vfs.VirtualFile

/**
 * Represents a file that has been modified, added, or deleted.
 */
sealed class ModifiedFile(
    val newContent: String,
    val citations: List<Citation>,
) {
    /**
     * Represents a file that has been edited.
     */
    class EditedFile(
        val virtualFile: VirtualFile,
        newContent: String,
        citations: List<Citation>,
    ) : ModifiedFile(newContent, citations)

    /**
     * Represents a new file that has been created.
     */
    class NewFile(
        val path: String,
        newContent: String,
        citations: List<Citation>,
    ) : ModifiedFile(newContent, citations)

    /**
     * Represents a file that has been deleted.
     */
    class DeletedFile (
        val virtualFile: VirtualFile,
    ) : ModifiedFile("", listOf())
}
