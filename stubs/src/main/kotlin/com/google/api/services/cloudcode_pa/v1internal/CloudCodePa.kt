// Stand-in for the code-assist API's client and its service: calls are answered in-process, from the request and the settings below; nothing is sent.
package com.google.api.services.cloudcode_pa.v1internal

import com.google.api.client.googleapis.json.GoogleJsonError
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.client.http.HttpHeaders
import com.google.api.client.http.HttpResponseException
import com.google.api.services.cloudcode_pa.v1internal.model.Agent
import com.google.api.services.cloudcode_pa.v1internal.model.AgentDisplayProperties
import com.google.api.services.cloudcode_pa.v1internal.model.AgentProcessingDetails
import com.google.api.services.cloudcode_pa.v1internal.model.Citation
import com.google.api.services.cloudcode_pa.v1internal.model.GeminiUserTier
import com.google.api.services.cloudcode_pa.v1internal.model.GenerateChatRequest
import com.google.api.services.cloudcode_pa.v1internal.model.GenerateChatResponse
import com.google.api.services.cloudcode_pa.v1internal.model.ListAgentsResponse
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistRequest
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistResponse
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserRequest
import java.awt.Color
import java.awt.image.BufferedImage
import com.intellij.openapi.application.PathManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

/**
 * The user's code-assist service, reached with the signed-in user's [accessToken] (a call without one is refused with 401).
 * Settings (system properties):
 * - `sml.codeAssist.tier`: the user's tier, `free-tier` (the default), `standard-tier` or `enterprise-tier`; the last two
 *   need a Cloud project of the user's choice.
 * - `sml.codeAssist.onboarded=true`: the user already holds that tier; else `loadCodeAssist` offers it and `onboardUser` grants it.
 * - `sml.codeAssist.projects`: the user's Cloud projects, `id:name` separated by commas (default `demo-project:Demo Project`).
 *   The API starts disabled in each; `enableService` enables it (kept in `<system>/code-assist-enabled-projects.txt`), and chat
 *   is refused (403) in a project where it is not.
 * - `sml.codeAssist.agents`: the agents, `handle:name:description` separated by commas (default one, `docs`).
 * A chat answer repeats the last user message, then gives the history's text (less its fence lines) in a fenced code block
 * with one comment line added; a query for an agent comes back with that agent's processing details, and each line of the
 * user's message that carries a licence notice (`SPDX-License-Identifier`, `Copyright`) is a source the prompt recites.
 */
class CloudCodePa(private val accessToken: String?) {
  data class CloudProject(val id: String, val name: String)

  companion object {
    private val tiers = mapOf("free-tier" to "Gemini Code Assist for individuals", "standard-tier" to "Gemini Code Assist Standard",
      "enterprise-tier" to "Gemini Code Assist Enterprise")
    private val onboardedTiers = ConcurrentHashMap<String, String>()
    /** The projects whose API is enabled, kept in the system folder, as the service keeps them across the IDE's starts. */
    private val enabledFile get() = File(PathManager.getSystemPath(), "code-assist-enabled-projects.txt")
    private val enabledProjects get() = enabledFile.takeIf { it.isFile }?.readLines().orEmpty().toSet()

    fun tier(id: String) = GeminiUserTier().apply {
      this.id = id
      name = tiers[id] ?: id
      userDefinedCloudaicompanionProject = id != "free-tier"
    }

    /** The Cloud projects the settings give the user. */
    fun projects(): List<CloudProject> = System.getProperty("sml.codeAssist.projects", "demo-project:Demo Project").split(',')
      .filter { it.isNotBlank() }.map { CloudProject(it.substringBefore(':').trim(), it.substringAfter(':').trim()) }

    private fun refuse(code: Int, message: String): Nothing {
      val error = GoogleJsonError().apply { this.code = code; this.message = message }
      throw GoogleJsonResponseException(HttpResponseException.Builder(code, message, HttpHeaders()).setMessage(message), error)
    }

    private val logo by lazy {
      val image = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB).apply { createGraphics().run { color = Color(0x1A73E8); fillRect(0, 0, 16, 16) } }
      "data:image/png;base64," + Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray())
    }
  }

  private fun user(): String = accessToken ?: refuse(401, "Request is missing a valid access token")

  private fun project(id: String?): CloudProject =
    projects().firstOrNull { it.id == id } ?: refuse(403, "Permission denied on resource project ${id.orEmpty()}")

  /** The user's Cloud projects, as the settings give them. */
  fun listProjects(): List<CloudProject> = projects().also { user() }

  fun loadCodeAssist(request: LoadCodeAssistRequest): LoadCodeAssistResponse {
    val tierId = System.getProperty("sml.codeAssist.tier", "free-tier")
    val held = onboardedTiers[user()] ?: tierId.takeIf { System.getProperty("sml.codeAssist.onboarded").toBoolean() }
    return LoadCodeAssistResponse().apply {
      currentTier = held?.let(::tier)
      allowedTiers = listOf(tier(tierId))
      cloudaicompanionProject = request.cloudaicompanionProject
    }
  }

  /** Grants the offered tier; a tier that needs a project needs one of the user's. */
  fun onboardUser(request: OnboardUserRequest): LoadCodeAssistResponse {
    val offered = tier(System.getProperty("sml.codeAssist.tier", "free-tier"))
    if (request.tierId != offered.id) refuse(400, "Tier ${request.tierId} is not offered to this user")
    if (offered.userDefinedCloudaicompanionProject == true) project(request.cloudaicompanionProject)
    onboardedTiers[user()] = offered.id!!
    return LoadCodeAssistResponse().apply { currentTier = offered; cloudaicompanionProject = request.cloudaicompanionProject }
  }

  fun isServiceEnabled(projectId: String): Boolean = project(projectId).id in enabledProjects.also { user() }

  fun enableService(projectId: String) {
    val id = project(projectId).id.also { user() }
    if (id !in enabledProjects) enabledFile.apply { parentFile.mkdirs() }.appendText("$id\n")
  }

  fun listAgents(projectId: String): ListAgentsResponse {
    project(projectId).also { user() }
    return ListAgentsResponse().apply {
      agents = System.getProperty("sml.codeAssist.agents", "docs:Docs:Answers from the project's documents").split(',').filter { it.isNotBlank() }.map {
        val (handle, name, description) = (it.split(':', limit = 3) + listOf("", "")).map(String::trim)
        Agent().apply {
          agentId = "agents/$handle"
          this.handle = handle
          displayProperties = AgentDisplayProperties().apply { displayName = name.ifEmpty { handle }; displayDescription = description; logoUri = logo }
        }
      }
    }
  }

  fun generateChat(request: GenerateChatRequest): List<GenerateChatResponse> {
    user()
    val project = project(request.project)
    if (project.id !in enabledProjects) refuse(403, "The API is not enabled in project ${project.id}")
    val user = request.userMessage ?: request.history?.lastOrNull { it.getAuthor() == "USER" }?.getContent().orEmpty()
    val text = (request.history.orEmpty().mapNotNull { it.getContent() } + listOfNotNull(request.userMessage)).joinToString("\n")
      .lines().filterNot { it.trimStart().startsWith("```") }.joinToString("\n")
    return listOf(
      GenerateChatResponse().apply {
        markdown = "$user\n\n"
        agentProcessingDetails = request.agentId?.let { id -> AgentProcessingDetails().apply { agentId = id } }
        promptCitations = Regex("(?m)^.*(SPDX-License-Identifier|Copyright).*$").findAll(user).map { line ->
          Citation().apply { startIndex = line.range.first; endIndex = line.range.last + 1; uri = "https://spdx.org/licenses/"; license = line.value.trim() }
        }.toList().ifEmpty { null }
      },
      GenerateChatResponse().apply { markdown = "```kotlin\n// Answered from the request alone\n$text\n```\n" },
    )
  }
}
