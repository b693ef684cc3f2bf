package com.android.studio.ml.bot.commands

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.commands.InterpreterResult.LocallyExecuted
import com.android.studio.ml.bot.commands.InterpreterResult.Status
import com.android.studio.ml.bot.history.HistoryManager
import com.android.studio.ml.templates.PromptTemplatesManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.withContext

private val LOCAL_COMMANDS = listOf("help", "history", "clear")
private val DEBUG_COMMANDS = listOf("debug", "break", "clearBreakpoints")

/**
 * Runs the slash command a query starts with: `/help`, `/history` and `/clear` here, a prompt library template shown in slash
 * commands by asking the model its text and the words after the command. Other queries go to the model as typed. With the
 * experimental slash actions, `/debug [configuration]` debugs a run configuration, `/break at <line>` and `/break in <method>` set
 * breakpoints in the open file, and `/clearBreakpoints` clears them.
 */
@Service
class CommandInterpreter {
  suspend fun execute(query: String, environment: Environment): InterpreterResult {
    if (!query.startsWith("/")) return InterpreterResult.AskModel(query)
    val name = query.drop(1).substringBefore(' ')
    // The experimental commands, the debugger's, have a flag of their own.
    if (name in DEBUG_COMMANDS && StudioBotFlags.getInstance().areExperimentalSlashActionsEnabled()) {
      val arguments = query.split(' ').drop(1).filter { it.isNotEmpty() }
      val result = withContext(environment.dispatcher) {
        when (name) {
          "debug" -> DebugCommands.debug(environment, arguments)
          "break" -> DebugCommands.setBreakpoint(environment, arguments)
          else -> DebugCommands.clearBreakpoints(environment.project)
        }
      }
      return LocallyExecuted(query, result.message, if (result.success) Status.Success else Status.Error)
    }
    if (!StudioBotFlags.getInstance().isSlashCommandEnabled()) return InterpreterResult.AskModel(query)
    val templates = PromptTemplatesManager.getInstance(environment.project).loadState().getSlashCommandsPrompts()
    val template = templates.firstOrNull { it.name == name }
    if (name !in LOCAL_COMMANDS && template == null) return LocallyExecuted(query, "Unknown command /$name. Type /help to list the commands.", Status.Error)
    MetricsReporter.getInstance().logChatBotEvent(ChatBotEvent.SlashAction(Command(name)))
    return when (name) {
      "help" -> LocallyExecuted(query, (LOCAL_COMMANDS + templates.map { it.name }).joinToString("\n") { "- /$it" }, Status.Success)
      "history" -> LocallyExecuted(query, environment.queryHistory.joinToString("\n") { "- $it" }.ifEmpty { "No queries yet." }, Status.Success)
      "clear" -> {
        withContext(environment.dispatcher) { service<HistoryManager>().clearHistory(environment.responseMode) }
        InterpreterResult.NullOutput
      }
      else -> InterpreterResult.AskModel("${template!!.text}\n${query.substringAfter(' ', "")}".trim())
    }
  }

  companion object {
    fun getInstance(): CommandInterpreter = service()
  }
}
