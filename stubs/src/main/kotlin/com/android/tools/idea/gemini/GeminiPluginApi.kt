// Stand-in for the host's API to the Gemini plug-in, which the plug-in implements as an application service: whether the
// plug-in can be used, and the host's hand-off of a new project: once the new-project wizard has created and opened a project
// with a prompt, the host calls [GeminiPluginApi.onNewProjectCreated] with the prompt and the images attached to it.
package com.android.tools.idea.gemini

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface GeminiPluginApi {
  /** Whether the plug-in can be used: signed in and onboarded. */
  fun isAvailable(): Boolean

  /** The host's hand-off: [project] was just created by the wizard from [prompt] and [images]. */
  fun onNewProjectCreated(project: Project, prompt: String, images: List<VirtualFile>)

  companion object {
    fun getInstance(): GeminiPluginApi = ApplicationManager.getApplication().getService(GeminiPluginApi::class.java)
  }
}
