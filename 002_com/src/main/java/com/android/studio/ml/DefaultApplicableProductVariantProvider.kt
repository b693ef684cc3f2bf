package com.android.studio.ml

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Where no other provider is registered, every user has the free variant. */
object DefaultApplicableProductVariantProvider : ApplicableProductVariantProvider {
  override val currentVariant: StateFlow<ProductVariant> = MutableStateFlow(ProductVariant.Free)
}
