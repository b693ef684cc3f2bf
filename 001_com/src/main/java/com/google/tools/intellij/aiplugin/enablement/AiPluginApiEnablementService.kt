package com.google.tools.intellij.aiplugin.enablement

import com.google.tools.intellij.aiplugin.AiPluginApi
import com.google.tools.intellij.aiplugin.CaicProjectService
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** Whether the code-assist API is enabled in the user's Cloud project, and enabling it there. */
@Service
class AiPluginApiEnablementService {
  enum class ServiceState { ENABLED, DISABLED, UNKNOWN }

  private fun project() = service<CaicProjectService>().caicProjectId.value

  /** [ServiceState.UNKNOWN] while no project is chosen. */
  fun serviceState(): ServiceState {
    val project = project() ?: return ServiceState.UNKNOWN
    return if (AiPluginApi.getInstance().isServiceEnabled(project)) ServiceState.ENABLED else ServiceState.DISABLED
  }

  fun enableService() {
    AiPluginApi.getInstance().enableService(project() ?: error("No Cloud project is chosen"))
  }

  companion object {
    fun getInstance(): AiPluginApiEnablementService = service()
  }
}
