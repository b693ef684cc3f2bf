/*
 * Defines the contract for reading the user's product variant as a state flow, with getInstance
 * returning the implementation registered in the service container.
 */
package com.android.studio.ml.enterprise

import com.android.studio.ml.ProductVariant
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.StateFlow

interface ProductVariantFetcher {

    /**
     * What type of gemini this user has.
     */
    fun getCurrentVariant(): StateFlow<ProductVariant>

    companion object {
        fun getInstance(): ProductVariantFetcher {
            return service<ProductVariantFetcher>()
        }

    }
}
