package com.android.studio.ml

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The applicable variant when no provider is registered: the free tier. */
object DefaultApplicableProductVariantProvider : ApplicableProductVariantProvider {
  override val currentVariant: StateFlow<ProductVariant> = MutableStateFlow(ProductVariant.Free)
}
