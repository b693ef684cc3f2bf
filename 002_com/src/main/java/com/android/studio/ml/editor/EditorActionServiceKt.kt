@file:JvmName("EditorActionServiceKt")

package com.android.studio.ml.editor

/**
 * Infers how the file was modified based on the [ModifiedFile.newPath] and
 * [ModifiedFile.modifiedContents].
 */
val ModifiedFile.modificationKind: ModifiedFile.ModificationKind
  get() {
    val newFilename = newPath
    val oldFilename = virtualFile?.path

    // Order matters: the CREATE check runs first, so an empty newPath with no existing file gives
    // CREATE, not DELETE.
    return when {
      // No existing file means the file is being created.
      oldFilename == null -> ModifiedFile.ModificationKind.CREATE
      // Null represents a modification without intention to change the filename.
      // A new filename equal to the existing filename is also a plain edit.
      newFilename == null || newFilename == oldFilename -> ModifiedFile.ModificationKind.EDIT
      // At this point, the new filename differs from the non-null existing filename.
      // An empty new filename represents file deletion.
      newFilename.isEmpty() -> {
        // A deletion must carry no contents; non-empty modifiedContents with an empty newPath
        // throws IllegalStateException.
        check(modifiedContents.isEmpty()) {
          "newFilename was empty, but modifiedContents was not!"
        }

        ModifiedFile.ModificationKind.DELETE
      }
      // A non-empty new filename different from the existing filename represents a filename
      // change.
      else -> ModifiedFile.ModificationKind.MOVE
    }
  }
