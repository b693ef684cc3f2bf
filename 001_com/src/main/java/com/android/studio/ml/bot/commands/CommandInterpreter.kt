package com.android.studio.ml.bot.commands

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelError
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.timeline.InputHistoryEntry
import com.android.studio.ml.templates.PromptTemplatesManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlin.coroutines.CoroutineContext

/** Where a query is interpreted: the [project], the user's [queryHistory] and the UI's [dispatcher]. */
data class Environment(val project: Project, val queryHistory: List<InputHistoryEntry>, val dispatcher: CoroutineContext)

/** What became of a query; [processedQuery] is the query as the model is asked it and the history keeps it. */
sealed class InterpreterResult(val processedQuery: String) {
  /** A command consumed the query, leaving nothing to show. */
  object NullOutput : InterpreterResult("")

  class AskModel(processedQuery: String) : InterpreterResult(processedQuery)

  /** A command answered [response] itself, with [status]. */
  class LocallyExecuted(processedQuery: String, val response: String, val status: Status) : InterpreterResult(processedQuery)

  enum class Status {
    Success, Warning, Error;

    /** The severity of an answer of this status shown as an error; null for a plain answer. */
    fun toSeverity() = when (this) { Success -> null; Warning -> ModelError.Severity.Warning; Error -> ModelError.Severity.Error }
  }
}

/** Interprets the slash commands typed in the chat: `/name text` asks the model the prompt library's prompt `name` shown in slash commands, then the text. */
@Service
class CommandInterpreter {
  fun execute(text: String, environment: Environment): InterpreterResult {
    val name = text.removePrefix("/").substringBefore(' ').substringBefore('\n')
    val prompt = if (text.startsWith("/") && StudioBotFlags.getInstance().isSlashCommandEnabled())
      PromptTemplatesManager.getInstance(environment.project).loadState().getSlashCommandsPrompts().find { it.name == name } else null
    prompt ?: return InterpreterResult.AskModel(text)
    MetricsReporter.getInstance().logChatBotEvent(ChatBotEvent.SlashAction(Command(name)))
    return InterpreterResult.AskModel((prompt.text + " " + text.drop(name.length + 1).trim()).trim())
  }

  companion object {
    fun getInstance(): CommandInterpreter = service()
  }
}
