package com.android.studio.ml.bot.ui.onboarding

import org.intellij.lang.annotations.Language

@Language("HTML")
fun @receiver:Language("HTML") String.wrapHtmlBody(): String {
  // Kotlin assert only runs with JVM assertions enabled; the input must not already be a full html
  // document.
  assert(!this.contains("<html", ignoreCase = true))
  return "<html><head><style>%%STYLE%%</style></head><body>$this</body></html>"
}
