/*
 * Keeps a cached list of agents for the current cloud project and builds chat buttons that
 * continue an agent's mutating operation. Changes in authentication state, the agents feature flag
 * or the project id each trigger the same refresh. The refresh clears the list when the flag is
 * off or no project is set. Otherwise it fetches the project's agents. A button resends the prompt
 * with generation metadata carrying the agent id, the yield info and a consented user input.
 */
package com.google.tools.intellij.aiplugin.crescendo

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ChatBotEvent
import com.android.tools.idea.studiobot.ActionItem
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.api.services.cloudcode_pa.v1internal.model.Agent
import com.google.api.services.cloudcode_pa.v1internal.model.AgentProcessingDetails
import com.google.api.services.cloudcode_pa.v1internal.model.ListAgentsResponse
import com.google.api.services.cloudcode_pa.v1internal.model.YieldInfo
import com.google.api.services.cloudcode_pa.v1internal.model.YieldedUserInput
import com.google.common.annotations.VisibleForTesting
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.google.tools.intellij.aiplugin.CaicProjectService
import com.google.tools.intellij.aiplugin.experimentation.ExperimentationFlagsService
import com.google.tools.intellij.aiplugin.experimentation.valueUpdates
import com.google.tools.intellij.aiplugin.flag.FeatureFlagsService
import com.google.tools.intellij.aiplugin.util.currentProject
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/** Manages the access to and listing of the agents/tools available to assist with the user's requests. */
@Service
class AgentsToolsService(coroutineScope: CoroutineScope) {

  companion object {
    /**
     * Metadata key under which an AgentsToolsConfig is attached to the resent request.
     */
    const val TOOL_CONFIG_METADATA = "TOOL_CONFIG_METADATA"
    /**
     * Yield type that marks a yield as a mutating operation awaiting the user's go-ahead.
     */
    const val MUTATING_OPERATION_TYPE = "MUTATING_OPERATION"
  }

  private val logger = Logger.getInstance(AgentsToolsService::class.java)

  /** List of Agents/Tools available to assist with the user's requests. */
  @Volatile
  var agentsToolsList: List<Agent> = emptyList()
    private set

  /**
   * Each flow runs a refresh on every emission, so refreshes from different flows may overlap in
   * this scope.
   */
  init {
    Authenticator.current().authenticationState.onEach {
      refreshAgentsToolsList()
    }.launchIn(coroutineScope)

    service<ExperimentationFlagsService>().valueUpdates(FeatureFlagsService.enableCrescendoAgents)
      .onEach {
        refreshAgentsToolsList()
      }.launchIn(coroutineScope)
    service<CaicProjectService>().caicProjectId.onEach {
      refreshAgentsToolsList()
    }.launchIn(coroutineScope)
  }

  @VisibleForTesting
  suspend fun refreshAgentsToolsList() {
    if (!FeatureFlagsService.getInstance().crescendoAgentsEnabled()) {
      agentsToolsList = emptyList()
      return
    }
    val projectName = service<CaicProjectService>().caicProjectId.value
    if (projectName.isNullOrEmpty()) {
      agentsToolsList = emptyList()
      return
    }
    // Any exception is logged and yields an empty list, so a failed fetch clears the cache.
    val agents = try {
      val response = AiPluginApi.getInstance().listAgents(projectName)
      response.agents.orEmpty()
    }
    catch (e: Exception) {
      logger.warn("Error refreshing agents/tools", e)
      ListAgentsResponse().agents.orEmpty()
    }
    // The project id is read again after the suspending call, so a response for a project that has
    // since changed is dropped.
    if (service<CaicProjectService>().caicProjectId.value == projectName) {
      agentsToolsList = agents
    }
  }

  fun createMutatingOperations(
    prompt: Prompt,
    generationConfig: GenerationConfig,
    agentProcessingDetails: AgentProcessingDetails?,
    yieldInfo: YieldInfo?,
  ): List<ActionItem> {
    // A button is made only when processing details exist and the yield type equals
    // MUTATING_OPERATION_TYPE.
    val operationsStartAction = if (agentProcessingDetails != null && yieldInfo?.yieldType == MUTATING_OPERATION_TYPE) {
      val studioBot = StudioBot.getInstance()
      ActionItem.Button(yieldInfo.buttonText) {
        // If no project is current when the button is clicked, the click does nothing.
        val project = currentProject ?: return@Button
        studioBot
          .chat(project)
          .sendChatQuery(
            prompt,
            ChatBotEvent.EntryPoint.OTHER_EDITOR,
            yieldInfo.buttonText,
            generationConfig.copy(
              metadata = mapOf(
                TOOL_CONFIG_METADATA to
                    AgentsToolsConfig(
                      agentId = agentProcessingDetails.agentId,
                      yieldInfo,
                      YieldedUserInput().apply { consented = true }
                    ),
              ),
            ),
          )
      }
    }
    else null
    // Holds zero or one item.
    return listOfNotNull(operationsStartAction)
  }

  /**
   * Sent in request metadata; with the button, yieldedUserInput has consented set to true.
   */
  data class AgentsToolsConfig(
    val agentId: String,
    val yieldInfo: YieldInfo? = null,
    val yieldedUserInput: YieldedUserInput? = null,
  )
}
