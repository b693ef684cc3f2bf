package com.android.studio.ml.templates.modelproviders.data

/** Why a provider of the provider list cannot be saved; each kind of provider adds its own reasons. */
interface ValidationError {
  object EmptyProviderName : ValidationError
  object DuplicateProviderName : ValidationError
}

/** [provider] cannot be saved because of [validationError]. */
class ValidationDetails(val provider: ProviderDetails, val validationError: ValidationError)
