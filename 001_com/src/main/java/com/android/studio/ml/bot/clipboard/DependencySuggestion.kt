/*
 * Offers to add the dependencies that the project lacks and logs the user's answer.
 * suggestDependencies keeps only the missing dependencies and shows a dialog through
 * showDialogIfShouldSuggestDependencies. After an OK it lets the user pick a module and adds the
 * dependencies there. A DependencySuggestion event records acceptance or refusal. A don't-ask
 * checkbox in the dialog stores an application-level flag that turns the dialog off.
 */
package com.android.studio.ml.bot.clipboard

import com.android.studio.ml.AndroidPluginServices
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.parse.DependencyInfo
import com.android.studio.ml.bot.parse.getMissingDependencies
import com.android.studio.ml.util.selectModule
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DoNotAskOption
import com.intellij.openapi.ui.MessageDialogBuilder

import icons.SmlIcons

private const val DO_NOT_SUGGEST_DEPS_KEY = "StudioBot.DoNotSuggestDepsOnPaste"

private fun setDoNotSuggestDependenciesOnPaste() {
  PropertiesComponent.getInstance().setValue(DO_NOT_SUGGEST_DEPS_KEY, true)
}

internal val isSuggestDependenciesOnPaste: Boolean
  get() = !PropertiesComponent.getInstance().getBoolean(DO_NOT_SUGGEST_DEPS_KEY, false)

fun showDialogIfShouldSuggestDependencies(
  project: Project,
  dependencies: List<DependencyInfo>,
): Boolean {
  // When suggestions are off, the result is false, which suggestDependencies treats like Cancel.
  if (!isSuggestDependenciesOnPaste) return false
  return MessageDialogBuilder.okCancel(
      "Gemini",
      SmlBundle.message("sml.studiobot.codeBlock.action.paste.dependencySuggestion.text") +
        "<html><ul>" +
        dependencies.map { it.coordinate }.joinToString { "<li>$it" } +
        "</ul>" +
        SmlBundle.message("sml.studiobot.codeBlock.action.paste.dependencySuggestion.question.text") +
        "</html>",
    )
    .doNotAsk(
      object : DoNotAskOption.Adapter() {
        override fun rememberChoice(isSelected: Boolean, exitCode: Int) {
          // Only a ticked box is stored, and unticking it never clears an earlier choice.
          if (isSelected) {
            setDoNotSuggestDependenciesOnPaste()
          }
        }

        override fun getDoNotShowMessage(): String? =
          SmlBundle.message("sml.studiobot.codeBlock.action.paste.dependencySuggestion.dontAskAgain")
      }
    )
    .icon(SmlIcons.BotAvatar)
    .yesText(SmlBundle.message("sml.studiobot.codeBlock.action.paste.dependencySuggestion.yes"))
    .noText(SmlBundle.message("sml.studiobot.codeBlock.action.paste.dependencySuggestion.no"))
    .ask(project)
}

fun suggestDependencies(
  project: Project,
  dependencies: List<DependencyInfo>,
  metadata: SmlMetadata,
) {
  // When nothing is missing, no dialog is shown and no event is logged.
  val missingDependencies = getMissingDependencies(project, dependencies)
  if (missingDependencies.isEmpty()) {
    return
  }
  // Without plugin services, the function returns before asking and logs nothing.
  val services = AndroidPluginServices.current() ?: return
  if (showDialogIfShouldSuggestDependencies(project, missingDependencies)) {
    val targetModule: Module? = selectModule(project)
    // Cancelling module selection is logged as a declined suggestion, even after OK.
    if (targetModule == null) {
      MetricsReporter.getInstance()
        .logChatBotEvent(
          ChatBotEvent.DependencySuggestion(metadata, accepted = false)
        )
      return
    }
    MetricsReporter.getInstance()
      .logChatBotEvent(ChatBotEvent.DependencySuggestion(metadata, accepted = true))
    services.addDependencies(targetModule, missingDependencies)
  } else {
    MetricsReporter.getInstance()
      .logChatBotEvent(ChatBotEvent.DependencySuggestion(metadata, accepted = false))
  }
}
