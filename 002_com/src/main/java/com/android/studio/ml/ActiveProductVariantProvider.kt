/*
 * Exposes the effective product variant as a StateFlow, backed by the
 * ActiveProductVariantProviderImpl application service.
 */
package com.android.studio.ml

import com.intellij.openapi.components.service

import kotlinx.coroutines.flow.StateFlow

interface ActiveProductVariantProvider {
  val currentVariant: StateFlow<ProductVariant>

  companion object {
    fun getInstance(): ActiveProductVariantProvider = service<ActiveProductVariantProviderImpl>()
  }
}
