package com.android.studio.ml.bot.commands

import com.android.studio.ml.ModelError

/** What the interpreter made of a query; [processedQuery] is what the query history keeps. */
sealed class InterpreterResult(val processedQuery: String) {
  /** The query was handled entirely: nothing is kept, shown or sent. */
  object NullOutput : InterpreterResult("")

  /** [processedQuery] goes to the model. */
  class AskModel(processedQuery: String) : InterpreterResult(processedQuery)

  /** The command ran here and answered [response]. */
  class LocallyExecuted(processedQuery: String, val response: String, val status: Status) : InterpreterResult(processedQuery)

  enum class Status {
    Success, Warning, Error;

    /** How an answer of this status shows as an error; null for a plain answer. */
    fun toSeverity(): ModelError.Severity? = when (this) {
      Success -> null
      Warning -> ModelError.Severity.Warning
      Error -> ModelError.Severity.Error
    }
  }
}
