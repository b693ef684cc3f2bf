package com.android.studio.ml.devmode

import com.android.studio.ml.ModelProvider

/** The developers' provider: it answers through [backendModel], a provider that can be switched while the IDE runs. */
class DevModeModelProvider : ModelProvider {
  lateinit var backendModel: ModelProvider

  override val id = "com.android.studio.ml.DevModeModel"
  override val model get() = backendModel.model
  override val completionModel get() = backendModel.completionModel
  override val state get() = backendModel.state
  override fun isEnabled() = backendModel.isEnabled()
  override fun isGeoLocked() = backendModel.isGeoLocked()
}
