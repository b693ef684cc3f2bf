package com.android.studio.ml

import com.android.studio.ml.demo.DemoModelProvider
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

/**
 * Service implementation that provides the active [ModelProvider] as a [StateFlow] and listens for
 * the [ProductVariant] changes. Whenever product variant changes, it will update the active model
 * accordingly.
 *
 * **Note:** It is important to notify the component about [notifyActiveModelProviderChange] events
 * that change the product variant. Otherwise, the change will go undetected.
 */
@VisibleForTesting
class ActiveModelProviderImpl(
  coroutineScope: CoroutineScope = applicationScope,
  activeProductVariantProvider: ActiveProductVariantProvider =
    ActiveProductVariantProvider.getInstance(),
  private val modelProviderFetcher: () -> ModelProvider = { ModelProvider.activeModelProvider() },
) : ActiveModelProvider, ActiveModelProviderChangeNotifier {

  private val logger = Logger.getInstance(ActiveModelProviderImpl::class.java)

  // Seeded from the fetcher so the flow holds a value before the variant collector first runs.
  private val _modelProviderFlow = MutableStateFlow(modelProviderFetcher())
  override val modelProvider: StateFlow<ModelProvider> = _modelProviderFlow

  // Changing the variant only sets the active provider through ModelProvider; this flow is updated
  // only when notifyActiveModelProviderChange is called.
  init {
    activeProductVariantProvider.currentVariant
      .onEach { setModelForVariant(it) }
      .launchIn(coroutineScope)

    notifyActiveModelProviderChange()
  }

  override fun notifyActiveModelProviderChange() {
    val modelProvider = modelProviderFetcher()
    // tryEmit on a MutableStateFlow never fails. An equal value is not re-delivered to collectors.
    _modelProviderFlow.tryEmit(modelProvider)
    logger.info("Active ModelProvider changed. Now it's:\n$modelProvider")
  }

  /** Sets the corresponding model that maps to the [targetProductVariant]. */
  private fun setModelForVariant(targetProductVariant: ProductVariant) {
    val model = modelProviderForVariant(targetProductVariant)

    val currentProvider = ModelProvider.activeModelProvider()
    // A dev-mode provider stays active and the variant's model becomes its backend. A dev-mode
    // target replaces it outright. A demo provider stays active too and reports the availability
    // of the variant's model. Any other provider that the registry key or the user chose stays active.
    if (currentProvider is DevModeModelProvider && model !is DevModeModelProvider) {
      setDevModeBackendModel(currentProvider, model)
    } else if (currentProvider is DemoModelProvider) {
      DemoModelProvider.backendId = model.id
    } else if (currentProvider !== model &&
               (currentProvider === ModelProvider.defaultModelProvider() || currentProvider === ModelProvider.enterpriseTierProvider())) {
      ModelProvider.setActiveModelProvider(model)
    }
  }

  companion object {
    /**
     * Returns the [ModelProvider] corresponding to the targeted [ProductVariant], falling back to
     * the default provider when no enterprise tier provider is available.
     */
    fun modelProviderForVariant(variant: ProductVariant): ModelProvider =
      when (variant) {
        // When no enterprise tier provider exists (null), this variant gets the default provider.
        ProductVariant.GeminiForBusinesses ->
          ModelProvider.enterpriseTierProvider() ?: ModelProvider.defaultModelProvider()
        else -> ModelProvider.defaultModelProvider()
      }
  }
}
