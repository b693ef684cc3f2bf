/*
 * Gson writes a role string and its ordered parts under matching keys.
 */
package com.android.studio.ml.experimental

import com.google.gson.annotations.SerializedName

internal data class Message(
  @SerializedName("role")
  val role: String,
  @SerializedName("parts")
  val parts: List<Part>,
)
