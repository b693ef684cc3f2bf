package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.appendPrompt
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.logs.AgentLogger
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.aiplugin.agents.prompts.SystemPrompt
import com.google.aiplugin.agents.tools.ReflectionUtil
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.getArgKlass
import com.google.aiplugin.agents.tools.toPromptFunction
import com.google.aiplugin.agents.tools.ui.AskUserTool
import com.android.studio.ml.bot.getDefaultTools
import com.intellij.openapi.project.Project
import kotlin.reflect.full.primaryConstructor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach

/**
 * Runs the model on a prompt with [tools] it may call, until it answers without a call. Without
 * [tools] it is the chat's agent, with the chat's tools ([getDefaultTools]) whole; an agent given
 * its tools keeps the one that asks the user only when [interactive]. A [promptProvider] gives the system prompt in place of
 * the default agent's, the [memoryProvider]'s text follows it, the [logger] records each turn, and with [usePromptHistory]
 * a run goes on from the prompt the last run ended with.
 */
open class LlmAgent(
  tools: Set<Tool<*>>? = null, interactive: Boolean = tools == null, private val promptProvider: PromptProvider? = null,
  private val memoryProvider: () -> String = { "" }, private val usePromptHistory: Boolean = false, private val logger: AgentLogger? = null,
) : Agent {
  private val tools = (tools ?: getDefaultTools()).let { if (interactive) it else it.filterNot { tool -> tool is AskUserTool }.toSet() }
  private var promptHistory: Prompt? = null

  /** An agent with [registeredTools] and [registeredAgentTools] (the user may be asked where they hold the tool that asks). */
  constructor(promptProvider: PromptProvider, registeredTools: Set<Tool<*>>, registeredAgentTools: Set<AgentTool<*>>,
              memoryProvider: () -> String, usePromptHistory: Boolean, logger: AgentLogger?) :
    this(registeredTools + registeredAgentTools, true, promptProvider, memoryProvider, usePromptHistory, logger)

  /**
   * Read once per instance; true only when the system property equals "true", ignoring case.
   */
  override val isEnabled = java.lang.Boolean.getBoolean("studio.bot.is.agent.enabled")

  override suspend fun run(
    context: InvocationContext,
    model: Model,
    userPrompt: Prompt,
    runConfig: RunConfig
  ): Flow<Content> = flow {
    val project = context.project
    val functions = tools.map { it.toPromptFunction() }

    val promptBuilder = PromptBuilderImpl(project)
    promptProvider?.let { promptBuilder.addAll(it.prompt(context)) } ?: promptBuilder.systemMessage {
      val (systemText, files) = SystemPrompt(project).defaultAgent()
      text(systemText, files.toList())
    }
    memoryProvider().takeIf { it.isNotBlank() }?.let { memory -> promptBuilder.systemMessage { text(memory, emptyList()) } }
    promptBuilder.functions {
      this.functions(functions)
    }

    val systemPrompt = promptBuilder.build()

    val usesFileChunks = systemPrompt.messages.any { message ->
      message.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
      message is Prompt.ContextMessage && message.files.any { it.attachedByUser }
    }

    if (usesFileChunks && !ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
      error(
        "User has not enabled context sharing. " +
        "This setting must be checked before building a prompt " +
        "that used any files as context."
      )
    }

    var prompt = appendPrompt(project, promptHistory?.takeIf { usePromptHistory } ?: systemPrompt, userPrompt)
    logger?.log("prompt: " + userPrompt.messages.joinToString("\n") { message -> message.chunks.filterIsInstance<Prompt.TextChunk>().joinToString("") { it.text } })

    var lastResponse: Content? = null
    val modelResponse = StringBuilder()
    // At most runConfig.maxLlmCalls calls to the model.
    repeat(runConfig.maxLlmCalls) {
      lastResponse = null
      // The non-streaming flow is still drained in full. Text pieces are forwarded and also
      // gathered, so the model's own words can be put back into the next prompt.
      model.generateContent(prompt, GenerationConfig(stream = false)).onEach { content ->
        lastResponse = content
        if (content is Content.TextContent) {
          emit(content)
          modelResponse.append(content.text)
        }
      }.collect {}
      logger?.log("model: $modelResponse" + ((lastResponse as? Content.FunctionCall)?.let { " calls ${it.name} ${it.args}" } ?: ""))
      // Only the last content of a turn decides the next step. If it is a function call, the tool
      // runs and the model is asked again. Anything else ends the loop, so the loop stops only
      // when a turn ends without a function call.
      when (val functionCall = lastResponse) {
        is Content.FunctionCall -> {
          val tool = tools.find { it.name == functionCall.name }
          // An unknown tool name is not emitted to the caller. It is only reported back to the
          // model as the function response.
          val toolResponse =
            if (tool == null) {
              Response(status = "name ${functionCall.name} is not defined")
            }
            else {
              // Creates a fresh instance of the tool through its primary constructor with its defaults;
              // a tool that is an object is itself.
              // A tool whose constructor takes arguments, such as a memory's, keeps its state and is itself.
              val toolCopy = (tool::class.objectInstance ?: tool::class.primaryConstructor?.takeIf { c -> c.parameters.all { it.isOptional } }?.callBy(emptyMap()) ?: tool) as Tool<*>
              // The call is shown with its handler, through which the user approves what the tool is about to do.
              val toolContext = ToolContext.create(project, context).apply { userApprovalProvider = SettableApprovalProvider() }
              val handler = createHandler(toolCopy, toolContext, functionCall.args)
              val functionCallWithTool = functionCall.copy(tool = toolCopy, handler = handler)
              emit(functionCallWithTool)
              handler.handle().also {
                emit(Content.FunctionCallResponse(functionCallWithTool, it.text()))
                logger?.log("${functionCall.name} answers: ${it.text()}")
              }
            }
          prompt = updatePrompt(project, prompt, modelResponse.toString(), functionCall,
                                toolResponse.text(), toolResponse.inlineData)
          // Cleared after each tool round, so the text from one turn is not repeated in the next
          // turn's model message.
          modelResponse.clear()
        }
        else -> {
          if (usePromptHistory) promptHistory = buildPrompt(project, prompt) { if (modelResponse.isNotEmpty()) modelMessage { text(modelResponse.toString(), emptyList()) } }
          // Stop if functionCall is not found in response.
          return@flow
        }
      }
    }
  }

  /** What the model is told of a tool's [Response]: its status and its error, both where both are given. */
  private fun Response.text() = listOfNotNull(status, error).joinToString(": ")

  @Suppress("UNCHECKED_CAST")
  private fun <Args : Any> createHandler(
    tool: Tool<Args>,
    context: ToolContext,
    args: Map<String, Any?>
  ): ToolHandler = tool.createHandler(context, ReflectionUtil.instantiateArgs(tool.getArgKlass(), args))

  internal fun updatePrompt(
    project: Project,
    prompt: Prompt?,
    modelOutput: String,
    prev: Content.FunctionCall,
    result: String,
    inlineData: Blob? = null
  ): Prompt {
    return PromptBuilderImpl(project)
      .also { promptBuilder ->
        prompt?.let {
          // Both messages and function declarations are copied; otherwise later turns would lose
          // the tool list.
          promptBuilder.addAll(it)
          promptBuilder.addAllFunctions(it.functions)
        }
        if (modelOutput.isNotEmpty()) {
          promptBuilder.modelMessage {
            text(modelOutput, emptyList())
          }
        }
        promptBuilder.functionCall(prev)
        promptBuilder.functionResponse(prev.name, result)
        // Data the tool returned, such as a screenshot, follows its response.
        inlineData?.let { promptBuilder.userMessage { blob(it.data, it.mimeType, emptyList(), emptyMap()) } }
      }
      .build().also { newPrompt ->
        val usesFileChunks = newPrompt.messages.any { message ->
          message.chunks.any { !it.filesUsed.isEmpty() } ||
          message is Prompt.ContextMessage && message.files.any { it.attachedByUser }
        }

        // Checked again because each rebuilt prompt carries every earlier message; throws
        // IllegalStateException.
        if (usesFileChunks && !ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
          error(
            "User has not enabled context sharing. " +
            "This setting must be checked before building a prompt " +
            "that used any files as context."
          )
        }
      }
  }
}
