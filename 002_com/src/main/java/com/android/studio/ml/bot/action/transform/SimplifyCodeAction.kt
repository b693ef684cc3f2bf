/*
 * Offers a "clean up" transform for Kotlin or Java code. It sends a fixed instruction and keeps
 * the inherited preamble.
 */
package com.android.studio.ml.bot.action.transform

import com.android.studio.ml.bot.parse.isJava
import com.android.studio.ml.bot.parse.isKotlin
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.project.Project

// Only available when the "studiobot.code-actions" system property contains "cleanup".
class SimplifyCodeAction : TransformCodeAction() {

  companion object {
    const val queryPrefix = "Clean up the following code:"
  }

  override fun isSupportedLanguage(project: Project, language: MimeType): Boolean {
    // If the property is missing, the action is unsupported. contains is a substring test, so a
    // value such as "cleanup,other" also enables it.
    val devFlag = System.getProperty("studiobot.code-actions") ?: return false
    if (!devFlag.contains("cleanup")) {
      return false
    }

    return isKotlin(language) || isJava(language)
  }

  override fun getQueryPrefix(project: Project, language: MimeType): String {
    return queryPrefix
  }
}
