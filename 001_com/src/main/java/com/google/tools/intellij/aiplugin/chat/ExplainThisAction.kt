/*
 * Editor chat action whose query prefix is always "Explain this" for any MIME type, leaving
 * availability to the base class checks.
 */
package com.google.tools.intellij.aiplugin.chat

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.project.Project

class ExplainThisAction : AiPluginEditorChatAction() {
  companion object {
    const val QUERY_PREFIX = "Explain this"
  }

  override fun getQueryPrefix(project: Project, language: MimeType) = QUERY_PREFIX
  override fun isSupportedLanguage(project: Project, language: MimeType) = true
}
