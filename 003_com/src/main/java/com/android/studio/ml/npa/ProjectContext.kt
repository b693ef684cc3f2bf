package com.android.studio.ml.npa

import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.AiExcludeService.ExclusionStatus
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.vfs.VirtualFile

/** Folders whose content an agent never needs to see: build outputs and tool state. */
private val SKIPPED_FOLDERS = setOf("build", ".gradle", ".idea", ".git")

/** The project's folders and files under [root], one a line, indented by depth, AI-excluded files left out. */
fun getProjectDirectoryStructure(context: ToolContext, root: VirtualFile): String = runReadAction {
  val excludes = AiExcludeService.getInstance(context.project)
  buildString {
    fun walk(dir: VirtualFile, depth: Int) {
      for (child in dir.children.sortedBy { it.name }) {
        if (child.isDirectory && child.name in SKIPPED_FOLDERS) continue
        if (!child.isDirectory && excludes.getExclusionStatus(child) != ExclusionStatus.ALLOWED) continue
        append("  ".repeat(depth)).append(child.name).append(if (child.isDirectory) "/\n" else "\n")
        if (child.isDirectory) walk(child, depth + 1)
      }
    }
    walk(root, 0)
  }.trimEnd()
}

/** The files at [paths] (relative to [root]) that exist and may be shared, with their text. */
fun getAdditionalContextFiles(context: ToolContext, paths: List<String>, root: VirtualFile): List<Prompt.ContextFile> = runReadAction {
  val excludes = AiExcludeService.getInstance(context.project)
  paths.mapNotNull { root.findFileByRelativePath(it) }
    .filter { !it.isDirectory && excludes.getExclusionStatus(it) == ExclusionStatus.ALLOWED }
    .map { Prompt.ContextFile(it, String(it.contentsToByteArray(), it.charset)) }
}
