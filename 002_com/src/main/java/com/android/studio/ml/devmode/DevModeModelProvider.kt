package com.android.studio.ml.devmode

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.aida.AidaModelProvider
import com.intellij.ide.util.PropertiesComponent

private const val DEV_MODEL_PROPERTY_KEY = "com.android.studio.ml.activeDevModel"

/**
 * The in-memory backend is switched first, then its id is persisted for the next restart.
 */
internal fun setDevModeBackendModel(model: DevModeModelProvider, backend: ModelProvider) {
  model.backendModel = backend

  // Save the active backend so it can be restored on restart.
  PropertiesComponent.getInstance().setValue(DEV_MODEL_PROPERTY_KEY, backend.id)
}

internal fun getDevModeBackendModel() : ModelProvider {
  // Restore the active backend after a restart
  val model = PropertiesComponent.getInstance().getValue(DEV_MODEL_PROPERTY_KEY)?.let {
    ModelProvider.getProviderById(it)
  }
  // Falls back to AidaModelProvider when nothing is saved or the saved id resolves to no provider.
  return model ?: AidaModelProvider()
}
