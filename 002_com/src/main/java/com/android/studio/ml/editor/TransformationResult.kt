/*
 * Holds the files an action changed or excluded; refine and regenerate suspend and return a new
 * result or null.
 */
package com.android.studio.ml.editor

import com.intellij.openapi.vfs.VirtualFile

interface TransformationResult {
  val modifiedFiles: List<ModifiedFile>

  val excludedFiles: List<VirtualFile>

  suspend fun refine(refineContext: RefineContext): TransformationResult?

  suspend fun regenerate(): TransformationResult?
}
