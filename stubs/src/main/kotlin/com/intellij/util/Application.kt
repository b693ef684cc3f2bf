// Stand-in for the host platform's `com.intellij.util.application` shortcut.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

val application: HostApplication
  get() = HostApplication(ApplicationManager.getApplication())

/** The application, with the host members the core's [Application] lacks. */
class HostApplication(app: Application) : Application by app {
  fun assertIsDispatchThread() = check(isDispatchThread) { "Access is allowed from the event dispatch thread only" }
}
