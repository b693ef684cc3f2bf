/*
 * Keeps a StateFlow of the active ModelProvider in step with the current product variant. At
 * construction it starts collecting the variant flow in the given scope. Each variant is mapped to
 * a provider, which is either set as the global active provider or, while a dev-mode provider is
 * active, handed to that provider as its backend. notifyActiveModelProviderChange reads the
 * provider again through the fetcher and publishes it, and init calls it once.
 */
package com.android.studio.ml

import com.android.studio.ml.devmode.DevModeModelProvider
import com.android.studio.ml.devmode.setDevModeBackendModel
import com.android.studio.ml.util.applicationScope
import com.intellij.openapi.diagnostic.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class ActiveModelProviderImpl(
  coroutineScope: CoroutineScope = applicationScope,
  activeProductVariantProvider: ActiveProductVariantProvider = ActiveProductVariantProvider.getInstance(),
  private val modelProviderFetcher: () -> ModelProvider = { ModelProvider.activeModelProvider() },
) : ActiveModelProvider, ActiveModelProviderChangeNotifier {

  private val logger = Logger.getInstance(ActiveModelProviderImpl::class.java)

  // Seeded from the fetcher, so the flow holds a value before any variant is collected.
  private val _modelProviderFlow = MutableStateFlow(modelProviderFetcher())
  override val modelProvider: StateFlow<ModelProvider> = _modelProviderFlow

  init {
    activeProductVariantProvider.currentVariant.onEach { variant ->
      setModelForVariant(variant)
    }.launchIn(coroutineScope)

    // Make sure we immediately reflect the current instance that is active.
    notifyActiveModelProviderChange()
  }

  private fun setModelForVariant(variant: ProductVariant) {
    val model = modelProviderForVariant(variant)
    val current = ModelProvider.activeModelProvider()
    // While dev mode is active, the dev-mode provider stays installed and only its backend is
    // swapped, so a variant change does not leave dev mode.
    if (current is DevModeModelProvider && model !is DevModeModelProvider) {
      setDevModeBackendModel(
        devModeProvider = current,
        newModel = model
      )
    } else {
      ModelProvider.setActiveModelProvider(model)
    }
  }

  override fun notifyActiveModelProviderChange() {
    val modelProvider = modelProviderFetcher()
    // tryEmit on a MutableStateFlow does not fail, and a value equal to the current one is not
    // re-emitted.
    _modelProviderFlow.tryEmit(modelProvider)
    logger.info("Active ModelProvider changed. Now it's:\n${modelProvider}")
  }

  companion object {
    /**
     * Only GeminiForBusinesses tries the enterprise tier, and it falls back to the default when
     * that returns null.
     */
    fun modelProviderForVariant(variant: ProductVariant) =
      if (variant == ProductVariant.GeminiForBusinesses) {
        ModelProvider.enterpriseTierProvider() ?: ModelProvider.defaultModelProvider()
      } else ModelProvider.defaultModelProvider()
  }
}
