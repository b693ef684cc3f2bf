/*
 * Keeps an onboarding provider and its onboarding state in step with the active model provider. At
 * construction it builds a provider from the model provider flow's current value, then collects
 * that flow on its own scope and, on each emission, asks the new model provider to create an
 * onboarding provider for the project and publishes it with its state. Disposing resets both flows
 * to NoOnboardingProvider and cancels the scope, so later model changes are not picked up.
 */
package com.android.studio.ml

import com.android.studio.ml.bot.ui.onboarding.NoOnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
internal class ActiveOnboardingProviderImpl
@VisibleForTesting
constructor(
  private val project: Project,
  private val modelProvider: StateFlow<ModelProvider>,
  defaultDispatcher: CoroutineDispatcher,
) : ActiveOnboardingProvider {
  private val logger = Logger.getInstance(ActiveOnboardingProviderImpl::class.java)

  /** Uses the default coroutine dispatcher and the application's model provider flow. */
  @Suppress("unused")
  internal constructor(
    project: Project
  ) : this(project, service<ActiveModelProvider>().modelProvider, Dispatchers.Default)

  // Owned by this instance and cancelled in dispose; SupervisorJob keeps one failed child from
  // cancelling the whole scope.
  private val scope: CoroutineScope =
    CoroutineScope(defaultDispatcher + SupervisorJob() + CoroutineName(this.javaClass.simpleName))

  private val _onboardingProvider: MutableStateFlow<OnboardingProvider> =
    MutableStateFlow(modelProvider.value.createOnboardingProvider(project))
  override val onboardingProvider: StateFlow<OnboardingProvider> = _onboardingProvider

  // The state is read once each time a provider is set, and only those points and dispose write
  // it.
  private val _onboardingStateFlow = MutableStateFlow(_onboardingProvider.value.onboardingState)
  override val onboardingState: StateFlow<OnboardingState> = _onboardingStateFlow

  // Collecting a StateFlow delivers its current value first, so onNewModelProvider also runs once
  // for the value used above.
  init {
    // This class only needs to be re-initialized when there's a new model provider in use.
    modelProvider.onEach { onNewModelProvider(it) }.launchIn(scope)
  }

  private fun onNewModelProvider(modelProvider: ModelProvider) {
    logger.info("New model provider available: $modelProvider")
    val provider = modelProvider.createOnboardingProvider(project)
    // The provider is published before its state, so a collector can briefly see the new provider
    // paired with the previous state.
    _onboardingProvider.value = provider
    val state: OnboardingState = provider.onboardingState
    _onboardingStateFlow.value = state
  }

  override fun dispose() {
    logger.info("Disposing ActiveOnboardingProvider...")
    _onboardingProvider.value = NoOnboardingProvider
    _onboardingStateFlow.value = NoOnboardingProvider.onboardingState
    scope.cancel("Disposing")
  }
}
