package com.google.tools.intellij.aiplugin.analytics

import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import java.time.Duration

/** Records the plug-in's usage events in the IDE log. */
@Service
class UsageTrackerService {
  fun trackOnboardingLogin(duration: Duration) = Logger.getInstance(UsageTrackerService::class.java).info("Onboarding login took $duration")
}

/** Tracks one onboarding session at a time. */
@Service
class AiPluginOnboardingSessionTracking {
  fun prepareForNewOnboarding() = Logger.getInstance(AiPluginOnboardingSessionTracking::class.java).info("New onboarding session")
}
