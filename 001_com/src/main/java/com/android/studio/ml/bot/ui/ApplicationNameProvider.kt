package com.android.studio.ml.bot.ui

import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** The name of the IDE the assistant runs in, as its onboarding and sign-in texts show it. */
@Service(Service.Level.APP)
class ApplicationNameProvider {
  val applicationName: String
    get() = ApplicationInfo.getInstance().versionName

  companion object {
    fun getInstance(): ApplicationNameProvider = service()
  }
}
