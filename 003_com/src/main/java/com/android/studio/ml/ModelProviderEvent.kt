package com.android.studio.ml

/** Events of the user's model provider settings. */
sealed class ModelProviderEvent {
  /** The settings were saved with [localProviderCount] local and [remoteProviderCount] remote providers. */
  data class ProviderUpdate(val localProviderCount: Int, val remoteProviderCount: Int) : ModelProviderEvent()
}
