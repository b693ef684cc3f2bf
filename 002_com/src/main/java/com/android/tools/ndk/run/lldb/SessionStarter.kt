package com.android.tools.ndk.run.lldb

/** Starts the native debugger's session on the device. */
fun interface SessionStarter {
  fun start()
}
