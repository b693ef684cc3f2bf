package com.android.studio.ml.bot

import com.android.studio.ml.AndroidPluginServices
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.parse.CodeFragment
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project

/** Has the Android plug-in check the [fragments] of an answer's Kotlin [codeBlocks] for code that doesn't exist, and log it. */
internal class HallucinationDetectorTask(
  project: Project,
  private val fragments: List<CodeFragment>,
  private val codeBlocks: String,
  private val responseChunks: List<SmlConversation.ResponseChunk>,
) : Task.Backgroundable(project, "Hallucination detector", true, null) {
  override fun run(indicator: ProgressIndicator) {
    AndroidPluginServices.current()?.computeAndLogHallucinations(project, fragments, codeBlocks, MimeType.KOTLIN, responseChunks.first().metadata)
  }
}
