package com.android.studio.ml.bot.ui.timeline

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.ui.BrowserHyperlinkListener
import javax.swing.event.HyperlinkListener

/**
 * A single banner slot's content.
 *
 * @property text the banner text.
 * @property actions `AnAction`s offered with the banner.
 * @property severity information / notice / warning / error.
 * @property onDismiss optional dismiss handler; `null` when the banner has none.
 */
data class TimelineBanner(
    val text: String,
    val actions: List<AnAction>,
    val severity: Severity,
    // Whether the banner is sticky. Default false.
    val isSticky: Boolean = false,
    // Optional dismiss handler. Null → none.
    val onDismiss: (() -> Unit)? = null,
    // Optional soft-dismiss handler. Null → none.
    val onSoftDismiss: (() -> Unit)? = null,
    // Hyperlink handler for the banner text. Defaults to `BrowserHyperlinkListener.INSTANCE`.
    val hyperlinkListener: HyperlinkListener = BrowserHyperlinkListener.INSTANCE,
) {
    /**
     * Declaration order sets each constant's ordinal and its compareTo result, so inserting or
     * reordering constants changes both for every constant placed after the change.
     */
    enum class Severity { INFORMATION, NOTICE, WARNING, ERROR }
}
