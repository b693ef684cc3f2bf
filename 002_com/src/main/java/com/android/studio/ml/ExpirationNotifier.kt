package com.android.studio.ml

/**
 * An interface that shows a notification when this build of Studio is expired.
 */
interface ExpirationNotifier {

  /**
   * Show a notification that this build is deprecated.
   */
  fun showBuildDeprecated()

  /**
   * Show a notification that this build has expired.
   */
  fun showBuildUnsupported()
}
