package com.android.studio.ml.devmode

import com.intellij.openapi.diagnostic.Logger

/** How dev mode plays recorded answers back. */
object DevModePlayback {
  var behavior = Behavior(realisticDelays = true)

  /** With [realisticDelays], each chunk comes after its recorded delay; else all at once. */
  class Behavior(val realisticDelays: Boolean) {
    fun onCacheMiss(question: String) = Logger.getInstance(DevModePlayback::class.java).info("No recorded answer, asking the backend: $question")
  }
}
