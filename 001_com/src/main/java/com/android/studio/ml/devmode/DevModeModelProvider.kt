package com.android.studio.ml.devmode

import com.android.studio.ml.ModelProvider

/** The developers' provider: it answers through [backendModel], a provider that can be switched while the IDE runs. */
class DevModeModelProvider : ModelProvider {
  lateinit var backendModel: ModelProvider

  override val id = "com.android.studio.ml.DevModeModel"
  private var devModeModel: Pair<ModelProvider, DevModeModel>? = null

  /** Answers from the records, else through the current backend's model; kept while the backend stays. */
  override val model: DevModeModel
    get() = devModeModel?.takeIf { it.first === backendModel }?.second ?: DevModeModel(backendModel.model).also { devModeModel = backendModel to it }
  override val completionModel get() = backendModel.completionModel
  override val state get() = backendModel.state
  override fun isEnabled() = backendModel.isEnabled()
  override fun isGeoLocked() = backendModel.isGeoLocked()
}
