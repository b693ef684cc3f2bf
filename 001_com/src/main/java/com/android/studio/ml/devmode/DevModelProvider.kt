/*
 * Remembers the chosen dev-mode backend by provider id in the IDE properties and restores it
 * later.
 */
@file:JvmName("DevModeModelProviderKt")

package com.android.studio.ml.devmode

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.aida.AidaModelProvider
import com.intellij.ide.util.PropertiesComponent

private const val DEV_MODEL_PROPERTY_KEY = "com.android.studio.ml.activeDevModel"

fun setDevModeBackendModel(model: DevModeModelProvider, backend: ModelProvider) {
  model.backendModel = backend
  PropertiesComponent.getInstance().setValue(DEV_MODEL_PROPERTY_KEY, backend.id)
}

fun getDevModeBackendModel(): ModelProvider {
  // Falls back to an Aida provider when no id is stored or no provider matches the stored id.
  PropertiesComponent.getInstance().getValue(DEV_MODEL_PROPERTY_KEY)?.let { name ->
    ModelProvider.getProviderById(name)?.let { model ->
      return model
    }
  }
  return AidaModelProvider()
}
