/*
 * Defines the extension point through which a build system offers project sync and a build whose
 * events arrive as a flow; callers reach the registered implementation through current().
 */
package com.android.studio.ml.buildsystem

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow

interface BuildService {
  companion object {
    val EP_NAME: ExtensionPointName<BuildService> =
        ExtensionPointName("com.android.sml.buildsystem.buildService")

    /**
     * Throws unless exactly one implementation is registered for the extension point.
     */
    fun current(): BuildService = EP_NAME.extensionList.single()
  }

  suspend fun requestSync(project: Project): SyncResult

  fun initiateBuildAndStreamEvents(project: Project): Flow<BuildEvent>
}
