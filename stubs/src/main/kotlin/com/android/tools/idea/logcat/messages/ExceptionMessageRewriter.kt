// Stand-in for the host's logcat extension that rewrites a message holding an exception before it is shown.
package com.android.tools.idea.logcat.messages

import com.intellij.openapi.extensions.ExtensionPointName

interface ExceptionMessageRewriter {
  fun rewrite(message: String): String

  companion object {
    val EP_NAME = ExtensionPointName.create<ExceptionMessageRewriter>("com.android.tools.idea.logcat.exceptionMessageRewriter")
  }
}
