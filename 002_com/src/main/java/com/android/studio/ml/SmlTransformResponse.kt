/*
 * Immutable value holding one SmlMetadata and an ordered list of SmlTransformSample suggestions.
 */
package com.android.studio.ml

data class SmlTransformResponse(
  val metaData: SmlMetadata,
  val suggestions: List<SmlTransformSample>,
)
