/*
 * Immutable value pairing a context string with an error string; equality compares both fields.
 */
package com.android.studio.ml

data class SmlTransformRequest(
  val context: String,
  val error: String,
)
