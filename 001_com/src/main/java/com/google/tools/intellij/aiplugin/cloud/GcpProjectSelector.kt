/*
 * Project selection dialog that sends its analytics through the plugin's usage tracker service and
 * reads the login state and signed-in user from the current Authenticator.
 */
package com.google.tools.intellij.aiplugin.cloud

import com.android.studio.ml.Authenticator
import com.google.cloud.tools.intellij.analytics.UsageTrackerBase
import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService

class GcpProjectSelector : ProjectSelectionDialogBase() {
  override fun trackEvent(eventName: String, metadata: Map<String, String>): UsageTrackerBase.PingsAnalytics {
    // The cast is unchecked, so it throws ClassCastException if the tracker returns another event
    // type.
    return UsageTrackerService.getInstance().getTrackingEvent(eventName, metadata) as UsageTrackerBase.PingsAnalytics
  }

  override fun isLoggedIn(): Boolean {
    return Authenticator.current().isLoggedIn()
  }

  override fun getActiveUser(): Authenticator.UserInfo? {
    return Authenticator.current().loggedInUser
  }
}
