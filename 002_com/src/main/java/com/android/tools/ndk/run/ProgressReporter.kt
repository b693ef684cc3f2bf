package com.android.tools.ndk.run

/** Tells the user how far starting a debug session has come. */
fun interface ProgressReporter {
  fun step(message: String)
}
