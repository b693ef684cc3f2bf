// Stand-in for the host's outcome of a run action: the host tells listeners an action it ran was performed.
package com.intellij.openapi.actionSystem

class AnActionResult private constructor() {
  companion object {
    @JvmField val PERFORMED = AnActionResult()
  }
}
