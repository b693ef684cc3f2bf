/*
 * One generated text candidate together with its score and numeric id.
 */
package com.android.studio.ml

data class SmlGenerationSample(val generation: String, val score: Float, val id: Int)
