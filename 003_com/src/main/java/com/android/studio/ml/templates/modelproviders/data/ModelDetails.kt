package com.android.studio.ml.templates.modelproviders.data

/**
 * Holds detailed information about a specific AI model.
 *
 * @property name The display name of the model.
 * @property identifier The unique identifier of the model.
 * @property enabled Indicates whether the model is enabled.
 * @property supportedGenerationMethods The generation methods the model supports.
 * @property inputTokenLimit The maximum number of input tokens the model can handle.
 * @property outputTokenLimit The maximum number of output tokens the model can generate.
 * @property releaseDate The release date of the model.
 * @property description A brief description of the model's capabilities.
 */
data class ModelDetails(
  var name: String = "",
  var identifier: String = "",
  var enabled: Boolean = true,
  val supportedGenerationMethods: List<String> = emptyList(),
  var inputTokenLimit: Int = -1,
  var outputTokenLimit: Int = -1,
  var releaseDate: String = "",
  var description: String = "",
) {
  /** Returns a copy of these details; the list of generation methods is shared, not copied. */
  fun copy(): ModelDetails =
    ModelDetails(name, identifier, enabled, supportedGenerationMethods, inputTokenLimit, outputTokenLimit, releaseDate, description)
}
