package com.google.aiplugin.agents.tools.read

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.shouldRetryGenerateContent
import com.google.aiplugin.agents.tools.ToolContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.flow.toList

class WebSearchHandlerImpl(override val context: ToolContext, override val args: WebSearchArgs) :
    WebSearchHandler {
  override suspend fun handle(): Response {
    return try {
      // Without a model, no search runs and an error Response is returned.
      val model = context.model ?: return Response(error = "No access to Google Search")
      // A default RunConfig still gives the retry check a config to decide with.
      val runConfig = context.runConfig ?: RunConfig()
      val prompt =
        buildPrompt(context.project) {
          systemMessage {
            text(
              "You are a helpful research assistant specializing in retrieving and summarizing information from the web."  +
                "Search Google for the given query and summarize the results.",
              emptyList()
            )
          }
          userMessage { text("Query: ${args.query}", emptyList()) }
        }

      // Only the text parts of the generated content are kept and joined together.
      val responseText =
        model
          .generateContent(prompt, GenerationConfig(isToolCall = true))
          .retryWhen { cause, attempt -> shouldRetryGenerateContent(runConfig, cause, attempt) }
          .filterIsInstance<Content.TextContent>()
          .map { it.text }
          .toList()
          .joinToString("")

      // joinToString uses an empty separator, and yields an empty string when no text
      // parts arrive.
      Response(responseText)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      // Any other failure, including one that shouldRetryGenerateContent stops retrying, becomes an
      // error Response instead of propagating to the caller.
      Response(error = "The search request resulted in an error: ${e.message}")
    }
  }
}
