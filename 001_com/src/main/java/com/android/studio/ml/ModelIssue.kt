package com.android.studio.ml

import com.intellij.openapi.actionSystem.AnAction
import javax.swing.event.HyperlinkListener

/** An issue with the model the user should know of, shown as a banner over the chat. */
sealed class ModelIssue {
  object None : ModelIssue()

  /** A privacy notice with its [actions]; [onDismiss] runs when the user dismisses it, [onSoftDismiss] when it is only hidden. */
  class PrivacyNotice(
    val text: String,
    val actions: List<AnAction>,
    val onDismiss: AnAction,
    val onSoftDismiss: (() -> Unit)? = null,
    val customHyperlinkListener: HyperlinkListener? = null,
  ) : ModelIssue()

  /** A licence problem, with a page about it. */
  class LicensingIssue(val description: String, val severity: ModelError.Severity, val link: Link? = null) : ModelIssue() {
    data class Link(val title: String, val url: String)
  }
}
