/*
 * Editor chat action whose query prefix is always "Generate unit tests" for any MIME type, leaving
 * availability to the base class checks.
 */
package com.google.tools.intellij.aiplugin.chat

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.project.Project

class GenerateUnitTestsAction : AiPluginEditorChatAction() {
  companion object {
    const val QUERY_PREFIX = "Generate unit tests"
  }

  override fun getQueryPrefix(project: Project, language: MimeType) = QUERY_PREFIX
  override fun isSupportedLanguage(project: Project, language: MimeType) = true
}
