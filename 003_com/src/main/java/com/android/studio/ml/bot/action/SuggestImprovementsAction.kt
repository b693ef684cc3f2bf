/*
 * Sends selected editor code to StudioBot with a fixed prompt asking for improvements covering
 * bugs, optimizations, idiomatic style and readability. When StudioBot is available, the base
 * action does the work and reads PREAMBLE and QUERY_PREFIX through the overrides, the same for
 * every language. When it is unavailable, the action can instead show the advertiser sign-in
 * dialog for this feature.
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.ads.GeminiAdvertiser
import com.android.tools.idea.studiobot.ads.GeminiFeature
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

class SuggestImprovementsAction : EditorChatAction() {

  override fun actionPerformed(e: AnActionEvent) {
    // If StudioBot is unavailable, pre-empt the base-class action and show the advertiser dialog instead.
    if (!StudioBot.getInstance().isAvailable) {
      // With the advertiser flag off and StudioBot unavailable, the action does nothing at all.
      if (!StudioBotFlags.getInstance().isAdvertiserEnabled) return
      // The advertiser dialog needs a project, so without one the action also just returns.
      val project = e.project ?: return
      val dialogInfo = GeminiAdvertiser.DialogInfo(
        SmlBundle.getMessage("sml.studiobot.advertiser.description.suggestImprovements")
      )
      GeminiAdvertiser.advertiseAndSignIn (project, GeminiFeature.SUGGEST_IMPROVEMENTS, dialogInfo)
    }
    else
    {
      super.actionPerformed(e)
    }
  }

  override fun getPreamble(language: MimeType): String =
    PREAMBLE

  override fun getQueryPrefix(project: Project, language: MimeType): String =
    QUERY_PREFIX

  /**
   * Every MimeType is accepted, so this action never filters by language.
   */
  override fun isSupportedLanguage(project: Project, language: MimeType): Boolean = true

  companion object {
    const val QUERY_PREFIX = "Make suggestions to improve this code:"

    /**
     * The raw string has no trimIndent, so its leading newline and trailing indentation stay in
     * the preamble text.
     */
    const val PREAMBLE = """
For given code blocks from an Android Studio project, suggest improvements for the code.
Look not only for bugs and potential optimizations, but also for ways to make the code more
idiomatic or readable. For example, you may suggest renaming things to be more clear.

Prioritize the most important improvements. Some optimizations might have larger impacts than others.
Provide explanations for each suggestion to help the user understand the rationale and best practices.
If necessary, suggest alternative implementations to help them visualize the proposed changes.
      """
  }
}
