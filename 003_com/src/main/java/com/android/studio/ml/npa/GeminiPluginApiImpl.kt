package com.android.studio.ml.npa

import com.android.studio.ml.bot.Attachment
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.npa.logs.AgentLoggerFactory
import com.android.studio.ml.npa.tools.MemoryTools
import com.android.tools.idea.gemini.GeminiPluginApi
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.ToolsProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/** The plug-in's side of the host's [GeminiPluginApi]. */
class GeminiPluginApiImpl : GeminiPluginApi {
  override fun isAvailable() = StudioBot.getInstance().isAvailable

  /**
   * Starts a log session for [project] and runs the engineer agents on [prompt] with the [images] (those of a supported type):
   * the coder, then the critic, sharing one global memory, as one pinned session of the tool window.
   */
  override fun onNewProjectCreated(project: Project, prompt: String, images: List<VirtualFile>) {
    val loggers = AgentLoggerFactory.instance
    val sessionId = loggers.startSession(project, sessionPrefix = "new_project")
    val memory = MemoryTools(memoryName = "global_memory")
    val tools = ToolsProvider.getTools(project)
    val provider = EngineerAgentsProvider()
    val coder = provider.getCoderAgent(loggers, sessionId, memory, tools, emptySet()).llmAgent
    val critic = provider.getCriticAgent(loggers, sessionId, memory, tools, emptySet()).llmAgent
    val blobs = images.mapNotNull { image -> Attachment.SupportedImageTypes.mimeTypeForExtensionOrNull(image.extension ?: "")?.let { Blob(image.contentsToByteArray(), it) } }
    BotToolWindowService.getInstance(project).runAgentOnPinnedSession(object : Agent {
      override val isEnabled get() = coder.isEnabled

      override suspend fun run(context: InvocationContext, model: Model, prompt: Prompt, runConfig: RunConfig) = flow {
        emitAll(coder.run(context, model, prompt, runConfig))
        emitAll(critic.run(context, model, prompt, runConfig))
      }
    }, prompt, "New project", blobs)
  }
}
