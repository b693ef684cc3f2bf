package com.android.studio.ml.icons

import com.google.aiplugin.agents.ToolIcon

/** How the device, deploy and Gradle tools are shown to the user. */
enum class AndroidToolIcon : ToolIcon { DEPLOY, DEVICE, SCREENSHOT, GRADLE_SUBPROJECT }
