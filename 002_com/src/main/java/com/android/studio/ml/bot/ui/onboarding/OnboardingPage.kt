/*
 * Defines a disposable onboarding page that reports through a flow whether the user may proceed.
 * Also gives a helper that wraps an HTML fragment in a full document with a style placeholder.
 */
package com.android.studio.ml.bot.ui.onboarding

import com.intellij.openapi.Disposable
import kotlinx.coroutines.flow.Flow
import org.intellij.lang.annotations.Language

/** UI element representing an onboarding page. */
interface OnboardingPage : Disposable {
  val canProceed: Flow<Boolean>
}

@Language("HTML")
fun @receiver:Language("HTML") String.wrapHtmlBody(): String {
  assert(!this.contains("<html", ignoreCase = true))
  return "<html><head><style>%%STYLE%%</style></head><body>$this</body></html>"
}
