package com.google.tools.intellij.aiplugin

import com.android.studio.ml.Authenticator
import com.google.api.services.cloudcode_pa.v1internal.CloudCodePa
import com.google.api.services.cloudcode_pa.v1internal.model.GenerateChatRequest
import com.google.api.services.cloudcode_pa.v1internal.model.GenerateChatResponse
import com.google.api.services.cloudcode_pa.v1internal.model.ListAgentsResponse
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistRequest
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistResponse
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserRequest
import com.google.cloud.tools.intellij.project.CloudProject
import com.google.tools.intellij.aiplugin.feedback.AiPluginBackendLogger
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.emitAll

/**
 * The code-assist API, called as the signed-in user: the user's tier and onboarding, the Cloud projects, the agents,
 * the API's enablement and chat. Calls are logged in the backend log (`aiplugin-backend.log` in the IDE's log folder).
 */
@Service
class AiPluginApi {
  /** Calls the API as the signed-in user; each call and its failure go to the backend log. */
  private fun <T> call(name: String, f: CloudCodePa.() -> T): T {
    AiPluginBackendLogger.INSTANCE.info(name)
    return try {
      CloudCodePa(Authenticator.current().oauthToken).f()
    } catch (e: Exception) {
      AiPluginBackendLogger.INSTANCE.warn("$name failed", e)
      throw e
    }
  }

  fun loadCodeAssist(request: LoadCodeAssistRequest): LoadCodeAssistResponse = call("loadCodeAssist") { loadCodeAssist(request) }

  fun onboardUser(request: OnboardUserRequest): LoadCodeAssistResponse = call("onboardUser") { onboardUser(request) }

  /** The agents open to the user in the Cloud project [project]. */
  fun listAgents(project: String): ListAgentsResponse = call("listAgents") { listAgents(project) }

  /** The Cloud projects of the signed-in [user]. */
  fun listCloudProjects(user: String): List<CloudProject> = call("listProjects") { listProjects() }.map { CloudProject(it.name, it.id, null, user) }

  fun isServiceEnabled(project: String): Boolean = call("getService") { isServiceEnabled(project) }

  fun enableService(project: String) = call("enableService") { enableService(project) }

  /** The answer to [request], piece by piece. */
  fun generateChat(request: GenerateChatRequest): Flow<GenerateChatResponse> = flow { emitAll(call("generateChat") { generateChat(request) }.asFlow()) }

  companion object {
    fun getInstance(): AiPluginApi = service()
  }
}
