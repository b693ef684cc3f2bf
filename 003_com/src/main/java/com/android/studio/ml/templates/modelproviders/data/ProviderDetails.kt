package com.android.studio.ml.templates.modelproviders.data

/** The kinds of model provider in the provider list. */
enum class ProviderType { LOCAL, REMOTE, GEMINI_FOR_GOOGLE, GEMINI, AI_STUDIO }

/** How a provider is reached. */
sealed class ProviderData {
  /** A server on this machine, on [port]. */
  data class LocalProviderData(var port: String = "") : ProviderData()

  /** A server at [url], asked with [apiKey], sent in the [apiKeyHeader] header where one is named. */
  data class RemoteProviderData(var url: String = "", var apiKey: String = "", var apiKeyHeader: String = "") : ProviderData()
}

/** One entry of the provider list: its [description] (the name the user gave it), how it is reached, and its models. */
class ProviderDetails(
  var description: String = "",
  var providerType: ProviderType = ProviderType.LOCAL,
  var providerData: ProviderData? = null,
  var modelList: MutableList<ModelDetails> = mutableListOf(),
) {
  /** A copy that shares nothing that can change with this one. */
  fun copy(): ProviderDetails = ProviderDetails(
    description, providerType, (providerData as? ProviderData.LocalProviderData)?.copy() ?: (providerData as? ProviderData.RemoteProviderData)?.copy(), modelList.mapTo(mutableListOf()) { it.copy() })
}
