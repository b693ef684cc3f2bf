package com.google.tools.intellij.aiplugin

import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.intellij.openapi.components.Service
import kotlinx.coroutines.flow.StateFlow

/** The Cloud project (its id) that the signed-in user chose for the code-assist API; null while none is chosen. */
@Service
class CaicProjectService {
  val caicProjectId: StateFlow<String?> = AiPluginSettingsProvider.getInstance().caicProjectSettingState
}
