/*
 * Connects the AIDA backend to the Studio Bot model-provider contract. It owns the chat,
 * completion and transform objects, picks an onboarding flow, answers geo-lock and readiness
 * queries, and forwards selected chat events to the backend event service. The completion model's
 * hourly limit is fixed when the provider is constructed, taken from getRateLimits unless a caller
 * passes its own. Every onboarding provider this instance creates shares one lazily created
 * onboarding state object, so all projects see the same onboarding progress. Event reporting is
 * fire-and-forget, because RPC errors are logged and swallowed.
 */
package com.android.studio.ml.aida

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.ConfigurableContributor
import com.android.studio.ml.IdeaLogMetricsReporter
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ModelProviderDisposable
import com.android.studio.ml.SmlCodeCompletionEventListener
import com.android.studio.ml.SmlCodeAddedListener
import com.android.studio.ml.SmlCodeEditedListener
import com.android.studio.ml.aida.transform.AidaTransformService
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettings
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.android.studio.ml.bot.ui.onboarding.aida.AidaOnboardingState
import com.android.studio.ml.bot.ui.onboarding.aida.LegacyAidaOnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.compose.aida.SimplifiedAidaOnboardingProvider
import com.android.studio.ml.geolock.GeolockChecker
import com.android.studio.ml.metrics.isAnalyticsOptedIn
import com.android.tools.idea.studiobot.Model
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import java.util.concurrent.TimeUnit
import kotlin.LazyThreadSafetyMode
import kotlinx.coroutines.Dispatchers
import org.jetbrains.annotations.TestOnly

class AidaModelProvider(rateLimits: RateLimits = getRateLimits()) : ModelProvider {
  override val model: Model = AidaModel()

  /**
   * Only completionsPerHour is used here, and this class does not read the conversation or
   * generation limits in rateLimits.
   */
  override val completionModel: AidaCompletionModel =
    AidaCompletionModel(rateLimits.completionsPerHour)

  override val transformService: AidaTransformService = AidaTransformService()

  /**
   * Bounds both event-reporting calls, capped at REPORT_EVENT_DEADLINE; only tests may replace it.
   */
  @set:TestOnly
  var chatStreamDeadline = CHAT_STREAM_DEADLINE

  private val logger: Logger = Logger.getInstance(AidaModelProvider::class.java)

  override fun displayName(): String = "Codey"

  override val id: String = ID

  override fun isEnabled() = true

  private val onboardingState: AidaOnboardingState by lazy {
    AidaOnboardingState(service<ModelProviderDisposable>())
  }

  override fun createOnboardingProvider(project: Project): OnboardingProvider {
    // The simplified flow needs both flags. With either flag off, the legacy flow is used, and it
    // receives no project settings or notification service.
    return if (StudioBotFlags.isComposeToolWindowUiUsed && StudioBotFlags.isAidaSimplifiedOnboardingEnabled) {
      SimplifiedAidaOnboardingProvider(
        onboardingState,
        Authenticator.current(),
        GeolockChecker.current(),
        Dispatchers.Default,
        ApplicationNameProvider.getInstance(),
        service<StudioBotAppSettings>(),
        project.service<StudioBotProjectSettings>(),
        StudioBotSettingsNotificationService.getInstance(),
      )
    } else {
      LegacyAidaOnboardingProvider(
        onboardingState,
        Authenticator.current(),
        GeolockChecker.current(),
        Dispatchers.Default,
        ApplicationNameProvider.getInstance(),
        service<StudioBotAppSettings>(),
      )
    }
  }

  override fun configurableContributors(): List<ConfigurableContributor> =
    ExtensionPointName.create<ConfigurableContributor>("com.android.sml.configurableContributor").extensionList

  /**
   * Cached after the first read for the life of this provider, so the blocking probe runs on first
   * use and its answer is not refreshed later. LazyThreadSafetyMode.NONE adds no locking around
   * that first computation.
   */
  private val isGeoLockedValue: Boolean by lazy(LazyThreadSafetyMode.NONE) {
    if (isUnitTestMode()) {
      false
    } else {
      AidaGeoLockChecker().isGeoLocked()
    }
  }

  /**
   * Unauthorized users get false without triggering the probe, so the real check waits until the
   * user has authorized.
   */
  override fun isGeoLocked(): Boolean =
    if (Authenticator.current().authenticationState.value.hasAuthorized) {
      isGeoLockedValue
    } else {
      false
    }

  override val errorHandler: AidaErrorHandler = AidaErrorHandler()

  /**
   * Readiness uses GeolockChecker's state rather than isGeoLocked. For example, a NotBlocked state
   * that is not yet ONBOARDED yields Onboarding with the current status bar description.
   */
  override val state: ModelProvider.State
    get() =
      if (
        GeolockChecker.current().geolockState.value == GeolockChecker.GeolockState.NotBlocked &&
          onboardingState.currentState.value == OnboardingState.State.ONBOARDED
      )
        ModelProvider.State.Ready
      else ModelProvider.State.Onboarding(onboardingState.statusBarDescription)

  override val completionEventListener: SmlCodeCompletionEventListener
    get() = AidaCompletionEventListener.getInstance()

  override val codeEditedListener: SmlCodeEditedListener
    get() = AidaCodeEditedListener.getInstance()

  override val codeAddedListener: SmlCodeAddedListener
    get() = AidaCodeAddedListener.getInstance()

  /**
   * Only action and feedback events reach the backend, and every other event type is ignored.
   */
  override fun reportClientEvent(event: ChatBotEvent) {
    when (event) {
      is ChatBotEvent.ActionInvoked -> logUserInteraction(action = event)
      is ChatBotEvent.UserFeedback -> sendFeedback(feedback = event)
      else -> {}
    }
  }

  private fun logUserInteraction(action: ChatBotEvent.ActionInvoked) {
    // Interaction logging is gated on analytics opt-in, while sendFeedback sends regardless of
    // that setting.
    if (!isAnalyticsOptedIn()) {
      return
    }

    val req = AidaProtoUtils.registerChatEventRequest(action)
    try {
      // With the default deadlines this is minOf(100 s, 10 s), so the call waits at most 10000 ms.
      // Catching Exception keeps any RPC failure from reaching the caller.
      AidaEndpoint.getInstance()
        .eventServiceStub
        .withDeadlineAfter(minOf(chatStreamDeadline, REPORT_EVENT_DEADLINE).inWholeMilliseconds, TimeUnit.MILLISECONDS)
        .registerClientEvent(req)
    } catch (e: Exception) {
      logger.info("could not log follow-up action", e)
    }
  }

  private fun sendFeedback(feedback: ChatBotEvent.UserFeedback) {
    val req = AidaProtoUtils.registerChatEventRequest(feedback)
    try {
      AidaEndpoint.getInstance()
        .eventServiceStub
        .withDeadlineAfter(minOf(chatStreamDeadline, REPORT_EVENT_DEADLINE).inWholeMilliseconds, TimeUnit.MILLISECONDS)
        .registerClientEvent(req)
    } catch (e: Exception) {
      logger.info("could not log sentiment", e)
    }
  }

  /**
   * Uses the first registered aidaMetricsReporter extension, and falls back to
   * IdeaLogMetricsReporter when none is registered.
   */
  override fun metricsReporter(): MetricsReporter =
    AIDA_METRICS_REPORTER_EP_NAME.extensionList.firstOrNull() ?: IdeaLogMetricsReporter

  companion object {
    const val ID = "com.android.studio.ml.AidaModel"
    private val AIDA_METRICS_REPORTER_EP_NAME =
      ExtensionPointName.create<MetricsReporter>("com.android.sml.aidaMetricsReporter")
  }
}
