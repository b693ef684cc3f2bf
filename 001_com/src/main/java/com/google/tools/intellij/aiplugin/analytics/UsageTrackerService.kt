package com.google.tools.intellij.aiplugin.analytics

import com.android.tools.analytics.UsageTracker
import com.google.cloud.tools.intellij.analytics.UsageTrackerBase
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import java.time.Duration
import java.util.Optional

/** Records the plug-in's usage events in the IDE log. */
@Service
class UsageTrackerService {
  fun trackOnboardingLogin(duration: Duration) = Logger.getInstance(UsageTrackerService::class.java).info("Onboarding login took $duration")

  fun trackOnboardingEnd(tierId: String?) = Logger.getInstance(UsageTrackerService::class.java).info("Onboarding finished, tier $tierId")

  /** The event [name] with [metadata], recorded when pinged. */
  fun getTrackingEvent(name: String, metadata: Map<String, String>): Any = UsageTrackerBase.PingsAnalytics(name, metadata)

  /** Sends the events the IDE's usage tracker holds and gives the delay the receiver asks for before the next flush; it asks none. */
  fun flushAndAwait(): Optional<Duration> = Optional.empty<Duration>().also { UsageTracker.flush() }

  companion object {
    fun getInstance(): UsageTrackerService = service()
  }
}

/** Tracks one onboarding session at a time. */
@Service
class AiPluginOnboardingSessionTracking {
  fun prepareForNewOnboarding() = Logger.getInstance(AiPluginOnboardingSessionTracking::class.java).info("New onboarding session")
}
