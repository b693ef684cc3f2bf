// Stand-in for the host platform's `com.intellij.util.application` shortcut.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

val application: Application
  get() = ApplicationManager.getApplication()
