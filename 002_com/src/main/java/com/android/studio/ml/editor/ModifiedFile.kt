/*
 * Describes one changed file; modificationKind derives its ModificationKind from virtualFile,
 * newPath and modifiedContents.
 */
package com.android.studio.ml.editor

import com.intellij.openapi.vfs.VirtualFile

interface ModifiedFile {
  val virtualFile: VirtualFile?
  val newPath: String?
  val modifiedContents: String

  enum class ModificationKind {
    CREATE,
    EDIT,
    MOVE,
    DELETE,
  }
}
