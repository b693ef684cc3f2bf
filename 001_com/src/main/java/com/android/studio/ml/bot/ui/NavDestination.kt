/*
 * Lists the screens the bot UI can show. Each destination carries a Screen tag and the data its
 * screen needs: the deprecation policy for Unsupported, and a controller for Onboarding and the
 * timeline. Initializing carries no data.
 */
package com.android.studio.ml.bot.ui

import com.android.studio.ml.bot.ui.onboarding.SwingOnboardingController
import com.android.studio.ml.bot.ui.timeline.BotTimelineController
import com.android.studio.ml.deprecation.DeprecationPolicy

sealed class NavDestination(val screen: NavDestination.Screen) {
  /**
   * No destination declared in this class is tagged Ignore or Login.
   */
  enum class Screen {
    Ignore,
    Initializing,
    Login,
    Onboarding,
    Timeline,
    Unsupported,
  }

  data object Initializing : NavDestination(screen = NavDestination.Screen.Initializing)

  data class Unsupported(
    val deprecationPolicy: DeprecationPolicy,
  ) : NavDestination(screen = NavDestination.Screen.Unsupported)

  data class Onboarding(
    val controller: SwingOnboardingController,
  ) : NavDestination(screen = NavDestination.Screen.Onboarding)

  /**
   * Internal, so only code in the same module can create this destination or match on it.
   */
  internal data class BotTimeline(
    val controller: BotTimelineController,
  ) : NavDestination(screen = NavDestination.Screen.Timeline)
}
