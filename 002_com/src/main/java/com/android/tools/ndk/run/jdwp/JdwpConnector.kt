package com.android.tools.ndk.run.jdwp

/** Attaches the Java debugger to the app's process, for the Java side of a hybrid debug session. */
fun interface JdwpConnector {
  fun connect()
}
