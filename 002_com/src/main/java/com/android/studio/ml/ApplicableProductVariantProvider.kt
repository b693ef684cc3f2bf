package com.android.studio.ml

import com.intellij.openapi.extensions.ExtensionPointName

import kotlinx.coroutines.flow.StateFlow

/**
 * Can determine the applicable product variant to use.
 *
 * This is used by [ActiveProductVariantProvider], which combines the use of this service and
 * user choices. Most consumers will not need to use this directly - they should instead use
 * [ActiveProductVariantProvider] to determine if a provided [ProductVariant] is relevant for them.
 */
interface ApplicableProductVariantProvider {

  val currentVariant: StateFlow<ProductVariant>

  companion object {

    val EP_NAME =
      ExtensionPointName.create<ApplicableProductVariantProvider>(
        "com.android.sml.applicableProductVariantProvider"
      )

    // The first registered extension wins and later ones are ignored. With none registered, the
    // default provider is used.
    fun current(): ApplicableProductVariantProvider {
      return EP_NAME.extensionList.firstOrNull()
        ?: DefaultApplicableProductVariantProvider
    }
  }
}
