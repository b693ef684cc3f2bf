/*
 * Gson writes these fields under the JSON keys data and mime_type.
 */
package com.android.studio.ml.experimental

import com.google.gson.annotations.SerializedName

internal data class InlineData(
  @SerializedName("data")
  val data: String,
  @SerializedName("mime_type")
  val mimeType: String,
)
