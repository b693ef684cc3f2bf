package com.android.studio.ml.templates.modelproviders.contract

import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.intellij.openapi.extensions.ExtensionPointName

/** The settings of one kind of model provider: it adds its default entries to the loaded provider list, and adjusts the list being saved. */
interface ModelProviderSettingsConfiguration {
  fun loadDefaultSettings(providerDetails: MutableList<ProviderDetails>)

  fun saveSettings(providerDetails: MutableList<ProviderDetails>)

  companion object {
    val EP_NAME: ExtensionPointName<ModelProviderSettingsConfiguration> = ExtensionPointName.create("com.android.sml.modelProviderSettingsConfiguration")

    fun modelProviderSettingsConfigurations(): List<ModelProviderSettingsConfiguration> = EP_NAME.extensionList
  }
}
