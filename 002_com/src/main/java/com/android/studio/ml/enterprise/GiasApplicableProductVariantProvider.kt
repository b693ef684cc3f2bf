/*
 * Exposes the current product variant as a StateFlow, read from the ProductVariantFetcher instance
 * once when the provider is constructed.
 */
package com.android.studio.ml.enterprise

import com.android.studio.ml.ApplicableProductVariantProvider
import com.android.studio.ml.ProductVariant
import kotlinx.coroutines.flow.StateFlow

class GiasApplicableProductVariantProvider : ApplicableProductVariantProvider {
  override val currentVariant: StateFlow<ProductVariant> =
    ProductVariantFetcher.getInstance().getCurrentVariant()
}
