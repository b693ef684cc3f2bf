// Stand-in for the host's NlsSafe and NlsActions: marks of strings that need no translation, and of action texts.
package com.intellij.openapi.util

annotation class NlsSafe

object NlsActions {
  annotation class ActionText
}
