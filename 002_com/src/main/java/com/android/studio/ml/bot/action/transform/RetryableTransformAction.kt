/*
 * Decides whether the transform action may run on a file: it must not be AI-excluded, project
 * context must be allowed, and the transform quota must not be exceeded.
 */
package com.android.studio.ml.bot.action.transform

import com.android.studio.ml.ModelProvider
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

internal fun isEnabled(project: Project, file: VirtualFile) = service<StudioBot>().run {
    !aiExcludeService(project).isFileExcluded(file) && isContextAllowed(
        project
    ) && !ModelProvider.activeModelProvider().transformService.hasExceededQuota()
}
