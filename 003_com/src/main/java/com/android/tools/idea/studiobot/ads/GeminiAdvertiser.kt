package com.android.tools.idea.studiobot.ads

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

/** A feature the assistant is offered for to a user who cannot use it yet. */
enum class GeminiFeature { UI_TOOLS, SUGGEST_IMPROVEMENTS, JOURNEYS }

object GeminiAdvertiser {
  /** What the offer says. */
  data class DialogInfo(val text: String)

  /** Tells the user what the assistant offers for [feature]; the chat's onboarding signs them in. */
  fun advertiseAndSignIn(project: Project, feature: GeminiFeature, dialogInfo: DialogInfo) =
    project.service<GeminiAdvertiserService>().advertise(project, feature, dialogInfo)
}

/** Tells the user what the assistant offers for a feature. */
@Service(Service.Level.PROJECT)
class GeminiAdvertiserService {
  fun advertise(project: Project, feature: GeminiFeature, dialogInfo: GeminiAdvertiser.DialogInfo) =
    Messages.showInfoMessage(project, dialogInfo.text, "Gemini")
}
