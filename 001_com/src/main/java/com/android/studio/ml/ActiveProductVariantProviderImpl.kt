package com.android.studio.ml

import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Application service that provides the [ProductVariant] which is active in this installation.
 *
 * In case of [ProductVariant.DasherUserChoice], this provides the variant selected in
 * [StudioBotAppSettings], if any.
 */
@Service
class ActiveProductVariantProviderImpl(
  scope: CoroutineScope,
  dispatcher: CoroutineDispatcher,
) : ActiveProductVariantProvider {

  /**
   * Used when only a scope is supplied; collection runs on Dispatchers.Default.
   */
  constructor(scope: CoroutineScope) : this(scope, Dispatchers.Default)

  /** The [ProductVariant] which is currently active. */
  private val _currentVariant = MutableStateFlow(ProductVariant.Unknown)
  /**
   * Reads Unknown until the applicable variant collector runs for the first time.
   */
  override val currentVariant: StateFlow<ProductVariant> = _currentVariant.asStateFlow()

  /**
   * The provider is looked up once at construction. Later changes arrive through this flow.
   */
  private val applicableProductVariant = ApplicableProductVariantProvider.current().currentVariant

  init {
    applicableProductVariant
      .onEach { applicableVariant ->
        val selectedVariant = service<StudioBotAppSettings>().dasherProductVariant

        // This when has no else branch, so a new ProductVariant must be mapped here before it
        // compiles.
        _currentVariant.value =
          when (applicableVariant) {
            ProductVariant.GeminiForBusinesses,
            ProductVariant.Free,
            ProductVariant.Unknown -> applicableVariant
            // With no saved choice in settings, the variant stays DasherUserChoice.
            ProductVariant.DasherUserChoice -> selectedVariant ?: applicableVariant
          }
      }
      .flowOn(dispatcher)
      .launchIn(scope)

    // Settings are re-read on every notification. Only the DasherUserChoice case uses them.
    StudioBotSettingsNotificationService.getInstance()
      .notificationsFlow(null)
      .onEach {
        // Settings changes don't change the applicable variant, so the user's choice is refreshed
        // here when it applies.
        if (applicableProductVariant.value == ProductVariant.DasherUserChoice) {
          _currentVariant.value =
            service<StudioBotAppSettings>().dasherProductVariant
              ?: applicableProductVariant.value
        }
      }
      .flowOn(dispatcher)
      .launchIn(scope)
  }
}
