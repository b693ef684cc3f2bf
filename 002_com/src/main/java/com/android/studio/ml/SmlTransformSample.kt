/*
 * Immutable value holding suggested code with its own metadata, an integer index and a float
 * score.
 */
package com.android.studio.ml

data class SmlTransformSample(
  val metaData: SmlMetadata,
  val suggestedCode: String,
  val index: Int,
  val score: Float,
)
