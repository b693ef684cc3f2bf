/*
 * Defines the ask_user tool, which shows the question in a modal dialog with one button for each
 * option and returns the text of the option the user picks.
 */
package com.google.aiplugin.agents.tools.ui

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolDescription
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The [question] to put to the user, and the answers to offer, one a line. */
data class AskUserArgs(val question: String, val options: String = "")

@ToolDescription(
  summary = "Asks the user a question and returns the answer they choose",
  description = "Use this tool to let the user choose one of the options, one a line (Yes and No when none are given). Returns the chosen option, or an error when the user closes the question.",
)
class AskUserTool : Tool<AskUserArgs> {
  override val name = "ask_user"

  override fun getDisplayText(args: AskUserArgs) = args.question

  override suspend fun handle(project: Project, args: AskUserArgs): Response {
    // Blank lines are dropped, and Yes and No are offered when no option is left; for example,
    // "A\n\nB" gives the buttons A and B.
    val options = args.options.lines().filter { it.isNotBlank() }.ifEmpty { listOf("Yes", "No") }
    // The dialog is shown on the EDT with button 0 as the default, and the call returns the index
    // of the button pressed.
    val chosen = withContext(Dispatchers.EDT) { Messages.showIdeaMessageDialog(project, args.question, name, options.toTypedArray(), 0, null, null) }
    // An index with no matching option, as when the dialog is closed without a choice, gives the
    // error response.
    return options.getOrNull(chosen)?.let { Response(it) } ?: Response(error = "The user did not answer.")
  }
}
