/*
 * Works out the effective product variant from the applicable variant and the user's saved choice.
 * Two collectors run in the given scope on the dispatcher. One recomputes the variant each time
 * the applicable variant changes. The other reads the settings again on each settings
 * notification, but only while the applicable variant is DasherUserChoice. The flow reads Unknown
 * until the first collection runs.
 */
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

@Service
class ActiveProductVariantProviderImpl(
  scope: CoroutineScope,
  dispatcher: CoroutineDispatcher,
) : ActiveProductVariantProvider {
  /**
   * Uses Dispatchers.Default when no dispatcher is given.
   */
  constructor(scope: CoroutineScope) : this(scope, Dispatchers.Default)

  private val _currentVariant = MutableStateFlow(ProductVariant.Unknown)
  override val currentVariant: StateFlow<ProductVariant> = _currentVariant.asStateFlow()

  /**
   * The provider is looked up once, at construction.
   */
  private val applicableProductVariant =
    ApplicableProductVariantProvider.current().currentVariant

  init {
    applicableProductVariant
      .onEach { applicableVariant ->
        val selectedVariant = service<StudioBotAppSettings>().productVariant
        _currentVariant.value = when (applicableVariant) {
          ProductVariant.Free,
          ProductVariant.GeminiForBusinesses,
          ProductVariant.Unknown -> {
            applicableVariant
          }

          // With a saved choice of Free, the result is Free; with no saved choice, it stays
          // DasherUserChoice.
          ProductVariant.DasherUserChoice -> {
            selectedVariant ?: applicableVariant
          }
        }
      }
      .flowOn(dispatcher)
      .launchIn(scope)

    StudioBotSettingsNotificationService.getInstance().notificationsFlow(null)
      .onEach {
        // In every other variant the user's choice is ignored, so settings changes cannot alter
        // the result.
        if (applicableProductVariant.value == ProductVariant.DasherUserChoice) {
          _currentVariant.value =
            service<StudioBotAppSettings>().productVariant
              ?: applicableProductVariant.value
        }
      }.flowOn(dispatcher)
      .launchIn(scope)
  }
}
