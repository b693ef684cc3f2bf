/*
 * Pairs response metadata with the list of generated code samples.
 */
package com.android.studio.ml

data class SmlGenerationResponse(val metadata: SmlMetadata, val generations: List<SmlGenerationSample>)
