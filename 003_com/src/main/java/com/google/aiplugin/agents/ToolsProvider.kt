package com.google.aiplugin.agents

import com.android.studio.ml.deploy.DeployTool
import com.android.studio.ml.device.ListDevicesTool
import com.android.studio.ml.device.ScreenshotTool
import com.android.studio.ml.device.UiStateTool
import com.android.studio.ml.gradle.buildsystem.GetArtifactConsumers
import com.android.studio.ml.gradle.buildsystem.GetAssembleTaskForArtifact
import com.android.studio.ml.gradle.buildsystem.GetBuildFileLocation
import com.android.studio.ml.gradle.buildsystem.GetTestArtifacts
import com.android.studio.ml.gradle.buildsystem.GetTestTaskForArtifact
import com.android.studio.ml.gradle.buildsystem.GetTopLevelSubProjects
import com.android.studio.ml.gradle.buildsystem.GradleBuildGenericTool
import com.google.aiplugin.agents.tools.read.ReadFileTool
import com.google.aiplugin.agents.tools.read.ReadUrlTool
import com.google.aiplugin.agents.tools.read.WebSearchTool
import com.google.aiplugin.agents.tools.search.FindFilesByNameSubstringTool
import com.google.aiplugin.agents.tools.ui.AskUserTool
import com.google.aiplugin.agents.tools.write.DeleteFileTool
import com.google.aiplugin.agents.tools.write.ReplaceTextTool
import com.google.aiplugin.agents.tools.write.WriteFileTool
import com.google.aiplugin.rag.bm25.Bm25SearchTool
import com.intellij.openapi.project.Project

/** The tools an agent may call on a project: files, search (by name, over the code index and on the web), the Gradle build, devices, and asking the user; the chat agent's
 * tools, made before a project is known, are those of no [Project]. */
object ToolsProvider {
  fun getTools(project: Project?): Set<Tool<*>> = setOf(
    ReadFileTool(), WriteFileTool(), ReplaceTextTool(), DeleteFileTool(), FindFilesByNameSubstringTool(), ReadUrlTool(), WebSearchTool(),
    GradleBuildGenericTool(), GetTopLevelSubProjects(), GetArtifactConsumers(), GetAssembleTaskForArtifact(), GetBuildFileLocation(),
    GetTestArtifacts(), GetTestTaskForArtifact(), ListDevicesTool, ScreenshotTool, UiStateTool, AskUserTool(), Bm25SearchTool(), DeployTool(),
  )
}
