/*
 * Supplies the chat, completion and transform models for one backend and connects them to
 * onboarding, geolock and metrics. One lazily built onboarding state is shared by whichever
 * onboarding provider is created and by the state property, which reports Ready only when the
 * geolock check is NotBlocked and onboarding is finished. The geolock answer is computed once per
 * instance and only consulted for authorized users. Feedback and action events become requests
 * sent through the event service stub under a capped deadline, and RPC failures are logged at info
 * level rather than thrown.
 */
package com.android.studio.ml.aida

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.ConfigurableContributor
import com.android.studio.ml.IdeaLogMetricsReporter
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlCodeCompletionEventListener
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
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

import java.util.concurrent.TimeUnit

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.Dispatchers

import org.jetbrains.annotations.TestOnly

/**
 * Default for chatStreamDeadline; the event RPCs below take the smaller of this and
 * REPORT_EVENT_DEADLINE, so it only changes their deadline when lowered below 10 s.
 */
val CHAT_STREAM_DEADLINE = 100.seconds

val GENERATE_DEADLINE = 60.seconds

val REPORT_EVENT_DEADLINE = 10.seconds

/**
 * Reads the flags on each call; as the constructor default, the limits are fixed when the provider
 * is built. Argument order must match RateLimits: completions, conversations, then generations.
 */
fun getRateLimits(): RateLimits {
  return RateLimits(
    AidaBackendFlags.completionsPerHour(),
    AidaBackendFlags.conversationsPerHour(),
    AidaBackendFlags.generationsPerHour(),
  )
}

/**
 * True in IDE unit-test mode, or when BAZEL_TEST exists in the environment, whatever its value.
 */
internal val isUnitTestMode: Boolean
  get() = ApplicationManager.getApplication().isUnitTestMode || System.getenv("BAZEL_TEST") != null

class AidaModelProvider(
  rateLimits: RateLimits = getRateLimits()
) : ModelProvider {
  override val model: com.android.tools.idea.studiobot.Model = AidaModel()
  /**
   * Of the three limits in rateLimits, only completionsPerHour is passed on here.
   */
  override val completionModel = AidaCompletionModel(rateLimits.completionsPerHour)
  override val transformService = AidaTransformService()
  override fun displayName() = "Codey"

  override fun isEnabled() = true

  /**
   * Both event RPCs below use this deadline, capped at REPORT_EVENT_DEADLINE, so the default gives
   * them 10 s. Tests may shorten
   * it.
   */
  @set:TestOnly
  var chatStreamDeadline = CHAT_STREAM_DEADLINE
  private val logger = Logger.getInstance(AidaModelProvider::class.java)

  /**
   * The simplified provider needs both flags, and it also receives project settings and the
   * notification service. Both branches get the same onboardingState, so progress made through
   * either provider is seen by the state property.
   */
  override fun createOnboardingProvider(project: Project): OnboardingProvider =
    if (StudioBotFlags.isComposeToolWindowUiUsed && StudioBotFlags.isAidaSimplifiedOnboardingEnabled) {
      SimplifiedAidaOnboardingProvider(
        onboardingState = onboardingState,
        authenticator = Authenticator.current(),
        geolockChecker = GeolockChecker.current(),
        dispatcher = Dispatchers.Default,
        applicationNameProvider = ApplicationNameProvider.getInstance(),
        appSettings = service<StudioBotAppSettings>(),
        projectSettings = project.service<StudioBotProjectSettings>(),
        notificationService = StudioBotSettingsNotificationService.getInstance(),
      )
    } else {
      LegacyAidaOnboardingProvider(
        onboardingState = onboardingState,
        authenticator = Authenticator.current(),
        geolockChecker = GeolockChecker.current(),
        dispatcher = Dispatchers.Default,
        applicationNameProvider = ApplicationNameProvider.getInstance(),
        appSettings = service<StudioBotAppSettings>(),
      )
    }

  override val id = ID

  /**
   * Built on first access with the default synchronized lazy, so every onboarding provider from
   * this instance and the state property share one object.
   */
  private val onboardingState: AidaOnboardingState by lazy {
    AidaOnboardingState(
      authenticator = Authenticator.current(),
      geolockChecker = GeolockChecker.current(),
    )
  }

  /**
   * The extension list is looked up on every call, so it reflects the contributors registered at
   * that moment.
   */
  override fun configurableContributors(): List<ConfigurableContributor> =
    ExtensionPointName.create<ConfigurableContributor>("com.android.sml.configurableContributor").extensionList

  /**
   * Computed on first read and then reused, so a later change of the country result is not picked
   * up by this instance.
   */
  private val isGeoLockedValue: Boolean by lazy(LazyThreadSafetyMode.NONE) { isServiceUnavailableInCountry() }
  /**
   * The lazy country check is first triggered only after authorization, so no lookup runs while
   * the user is signed out.
   */
  override fun isGeoLocked() = with(Authenticator.current()) {
    // Only signed-in users can be geolocked.
    if (authenticationState.value.hasAuthorized) isGeoLockedValue else false
  }

  /**
   * Re-evaluated on every read. For example, an onboarded user whose geolock value is anything but
   * NotBlocked still gets Onboarding with the status bar description.
   */
  override val state: ModelProvider.State
    get() {
      with(GeolockChecker.current()) {
        return if (geolockState.value == GeolockChecker.GeolockState.NotBlocked &&
          onboardingState.currentState.value == OnboardingState.State.ONBOARDED) {
          ModelProvider.State.Ready
        } else {
          ModelProvider.State.Onboarding(onboardingState.statusBarDescription)
        }
      }
    }

  override val completionEventListener: SmlCodeCompletionEventListener
    get() = AidaCompletionEventListener.getInstance()

  override val codeEditedListener: SmlCodeEditedListener
    get() = AidaCodeEditedListener.getInstance()

  override val errorHandler = AidaErrorHandler()

  /**
   * The first registered reporter is used, and IdeaLogMetricsReporter is the fallback when none is
   * registered.
   */
  override fun metricsReporter(): MetricsReporter {
    return AIDA_METRICS_REPORTER_EP_NAME.extensionList.firstOrNull() ?: IdeaLogMetricsReporter
  }

  companion object {
    const val ID = "com.android.studio.ml.AidaModel"

    private val AIDA_METRICS_REPORTER_EP_NAME = ExtensionPointName.create<MetricsReporter>(
      "com.android.sml.aidaMetricsReporter"
    )
  }

  /**
   * Only feedback and action events reach the backend; every other event type is dropped without
   * logging.
   */
  override fun reportClientEvent(event: ChatBotEvent) {
    when (event) {
      is ChatBotEvent.UserFeedback -> sendFeedback(event)
      is ChatBotEvent.ActionInvoked -> logUserInteraction(event)
      else -> return
    }
  }

  /**
   * Returns early when analytics are not opted in. The request is built before the try block, so
   * an exception while building it reaches the caller.
   */
  private fun logUserInteraction(action: ChatBotEvent.ActionInvoked) {
    if (!isAnalyticsOptedIn()) {
      // do not report interactions if the user hasn't opted in
      return
    }
    val req = AidaProtoUtils.registerChatEventRequest(action)
    try {
      AidaEndpoint.getInstance().eventServiceStub
        .withDeadlineAfter(
          minOf(chatStreamDeadline, REPORT_EVENT_DEADLINE).inWholeMilliseconds,
          TimeUnit.MILLISECONDS,
        )
        .registerClientEvent(req)
    } catch (ex: Exception) {
      // Any exception from the RPC is logged and swallowed, so reporting never fails the caller.
      logger.info("could not log follow-up action", ex)
    }
  }

  /**
   * Feedback is sent without the analytics opt-in check that logUserInteraction applies. Apart
   * from that check and its log message, it follows the same request, deadline and catch steps.
   */
  private fun sendFeedback(feedback: ChatBotEvent.UserFeedback) {
    val req = AidaProtoUtils.registerChatEventRequest(feedback)
    try {
      AidaEndpoint.getInstance().eventServiceStub
        .withDeadlineAfter(
          minOf(chatStreamDeadline, REPORT_EVENT_DEADLINE).inWholeMilliseconds,
          TimeUnit.MILLISECONDS,
        )
        .registerClientEvent(req)
    } catch (ex: Exception) {
      logger.info("could not log sentiment", ex)
    }
  }
}
