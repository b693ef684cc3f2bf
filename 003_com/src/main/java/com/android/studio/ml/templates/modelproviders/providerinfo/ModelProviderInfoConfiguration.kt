package com.android.studio.ml.templates.modelproviders.providerinfo

import com.android.studio.ml.ConfigurableContributor
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.android.studio.ml.templates.modelproviders.data.ValidationDetails

/** The settings of the current provider of the provider list, for the providers of [supportedProviderType]. */
abstract class ModelProviderInfoConfiguration(private val supportedProviderType: ProviderType) :
  ConfigurableContributor.ConfigurableContributorComponent {
  fun canHandleProviderType(type: ProviderType) = type == supportedProviderType

  abstract fun requestFocusOnProviderName()

  abstract fun requestFocusOnErrorField(validationDetails: ValidationDetails)
}
