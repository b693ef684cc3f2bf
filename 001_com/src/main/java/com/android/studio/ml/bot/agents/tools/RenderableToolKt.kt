/*
 * Stores and reads an application-wide flag, kept in IDE properties, to skip asking for agent
 * confirmation; when unset it reads as false.
 */
@file:JvmName("RenderableToolKt")

package com.android.studio.ml.bot.agents.tools

import com.intellij.ide.util.PropertiesComponent

private const val AGENT_DO_NOT_ASK_AGAIN_KEY = "StudioBot.DoNotAskForAgentConfirmation"
fun setDoNotAskForAgentConfirmationAgain(value: Boolean) {
  PropertiesComponent.getInstance().setValue(AGENT_DO_NOT_ASK_AGAIN_KEY, value)
}
fun isDoNotAskForAgentConfirmationAgain() =
  PropertiesComponent.getInstance().getBoolean(AGENT_DO_NOT_ASK_AGAIN_KEY, false)
