package com.android.studio.ml

import com.intellij.openapi.application.ApplicationManager

/**
 * Opens the product's feedback form. Feedback goes to the other product's feedback service, which
 * no part here holds: none is registered, so feedback is not available.
 */
open class FeedbackSubmitter {
  open suspend fun showFeedbackDialog() {}

  companion object {
    fun getInstance(): FeedbackSubmitter = ApplicationManager.getApplication().getService(FeedbackSubmitter::class.java) ?: FeedbackSubmitter()

    /** Whether a feedback service is registered. */
    fun isAvailable() = ApplicationManager.getApplication().getService(FeedbackSubmitter::class.java) != null
  }
}
