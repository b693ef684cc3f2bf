package com.android.studio.ml.npa

import com.android.studio.ml.npa.logs.AgentLoggerFactory
import com.android.studio.ml.npa.tools.MemoryTools
import com.google.aiplugin.agents.AgentTool
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.logs.AgentLogger

class EngineerAgentsProvider {

  fun getCoderAgent(
    agentLoggerFactory: AgentLoggerFactory?,
    sessionId: String?,
    globalMemory: MemoryTools = MemoryTools(memoryName = "global_memory"),
    tools: Set<Tool<*>>,
    agentTools: Set<AgentTool<*>>
  ): EngineerAgentInfo {
    // Tools the coder agent must not use
    val coderAgentToolExcludeSet =
      setOf(
        "analyze_current_file",
        "live_edit",
        "render_compose_preview",
        "deploy",
        "write_initial_plan",
        "complete_step",
        "take_screenshot",
        "adb_shell_input",
        "read_logcat",
        "ui_state",
        "ask_user",
      )
    // Tools are matched by name only. Excluded names that are not in the set are ignored, and the
    // critic agent gets the full set unfiltered.
    val coderTools = tools.filter { it.name !in coderAgentToolExcludeSet }.toSet()
    val coderAgentSystemInstructions = PromptConstants.CODER_AGENT_SYSTEM_INSTRUCTIONS
    // sessionId!! runs only when a logger factory is given. A factory with a null sessionId throws
    // NullPointerException.
    val logger = agentLoggerFactory?.getLogger("coder_agent", sessionId!!)
    return createEngineerAgent(
      name = "coder_agent",
      description =
        "Runs the coder_agent, which has all the necessary tools for android development." +
          " This agent can not deploy, run and test the app on device.",
      systemPrompt = coderAgentSystemInstructions,
      globalMemory = globalMemory,
      usePromptHistory = true,
      tools = coderTools,
      agentTools = agentTools,
      agentLogger = logger,
    )
  }

  fun getCriticAgent(
    agentLoggerFactory: AgentLoggerFactory?,
    sessionId: String?,
    globalMemory: MemoryTools = MemoryTools(memoryName = "global_memory"),
    tools: Set<Tool<*>>,
    agentTools: Set<AgentTool<*>>
  ): EngineerAgentInfo {
    val criticAgentSystemInstructions = PromptConstants.CRITIC_AGENT_SYSTEM_INSTRUCTIONS
    // As with the coder agent, a logger factory with a null sessionId throws here.
    val logger = agentLoggerFactory?.getLogger("critic_agent", sessionId!!)
    return createEngineerAgent(
      name = "critic_agent",
      description =
        "Runs the critic_agent, which has all the necessary tools for Android app" +
          " quality assurance and UI analysis. This agent deploys, runs and tests the app on device.",
      systemPrompt = criticAgentSystemInstructions,
      globalMemory = globalMemory,
      usePromptHistory = false,
      tools = tools,
      agentTools = agentTools,
      agentLogger = logger,
    )
  }

  /**
   * A helper function to standardize the creation of a [EngineerAgentInfo].
   *
   * @param name The name of the agent.
   * @param description A description of the agent's purpose and capabilities.
   * @param systemPrompt The core system instructions that define the agent's behavior.
   * @param globalMemory A set of tools for managing a shared global memory state.
   * @param usePromptHistory A boolean indicating whether the agent should maintain a history of
   *   prompts.
   * @return A fully configured [EngineerAgentInfo] instance.
   */
  internal fun createEngineerAgent(
    name: String,
    description: String,
    systemPrompt: String,
    globalMemory: MemoryTools,
    usePromptHistory: Boolean,
    tools: Set<Tool<*>>,
    agentTools: Set<AgentTool<*>>,
    agentLogger: AgentLogger? = null
  ): EngineerAgentInfo {
    // Define the context files we want to include
    val contextFilePaths =
      listOf(
        "build.gradle.kts",
        "app/build.gradle.kts",
        "gradle/libs.versions.toml",
      ) // Common build files

    // Each call builds its own common_issues memory. The default globalMemory is also new per
    // call, so coder and critic share global memory only if the caller passes the same instance to
    // both.
    val commonIssuesMemory =
      MemoryTools(
        memoryName = "common_issues",
        memoryFilePath =
          "tools/vendor/google/ml/aiplugin/android/src/main/kotlin/com/android/studio/ml/npa/tools/json/persistent_memory.json",
      )

    // Create the configurable prompt provider with project structure and key files
    val promptProvider =
      ConfigurablePromptProvider(systemPrompt, true, contextFilePaths)

    // Set union removes equal tools. The memory tools of both memories are added to whatever the
    // caller passed.
    val allTools = tools + globalMemory.getTools() + commonIssuesMemory.getTools()
    val llmAgent =
      LlmAgent(
        promptProvider = promptProvider,
        registeredTools = allTools,
        registeredAgentTools = agentTools,
        memoryProvider = createMemoryProvider(listOf(globalMemory, commonIssuesMemory)),
        usePromptHistory = usePromptHistory,
        logger = agentLogger
      )
    return EngineerAgentInfo(name, description, llmAgent)
  }

  /**
   * Returns a lambda, so memory is read each time it is invoked, not when the agent is created.
   * Memories are joined in list order with a blank line between them, global memory first.
   */
  internal fun createMemoryProvider(memories: List<MemoryTools>): () -> String = {
    memories.joinToString("\n\n") { it.peekAsPrompt() }
  }
}
