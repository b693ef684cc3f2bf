/*
 * Exposes the active product variant as a StateFlow; getInstance returns the
 * ActiveProductVariantProviderImpl application service.
 */
package com.android.studio.ml

import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.StateFlow

/** Provides the [ProductVariant] which is currently active. */
interface ActiveProductVariantProvider {
  val currentVariant: StateFlow<ProductVariant>

  companion object {
    fun getInstance(): ActiveProductVariantProvider = service<ActiveProductVariantProviderImpl>()
  }
}
