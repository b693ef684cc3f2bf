/*
 * Three actions suspend and return a TransformationResult built from an EditorActionContext;
 * explainCode does not suspend and returns nothing.
 */
package com.android.studio.ml.editor

interface EditorActionService {
  suspend fun commentCode(context: EditorActionContext): TransformationResult

  suspend fun documentCode(context: EditorActionContext): TransformationResult

  suspend fun customTransform(context: EditorActionContext): TransformationResult

  fun explainCode(context: EditorActionContext)
}
