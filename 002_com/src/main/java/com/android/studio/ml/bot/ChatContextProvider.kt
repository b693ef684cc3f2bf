package com.android.studio.ml.bot

import com.android.studio.ml.api.AiExcludeServiceImpl
import com.android.studio.ml.bot.parse.resolve.ProjectSearcherUtils
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.readText
import com.intellij.util.concurrency.annotations.RequiresReadLock

object ChatContextProvider {
  @RequiresReadLock
  fun getContextFor(query: String, project: Project): String {
    val contextBuilder = StringBuilder()
    val basePath = project.basePath ?: ""
    contextBuilder.appendLine("The following is context gathered from the user's project:")
    contextBuilder.appendLine("The project's name is ${project.name}.")
    val currentFile = getCurrentEditorFile(project)
    val aiExcludeService = service<AiExcludeServiceImpl>()
    if (currentFile != null && !aiExcludeService.isFileExcluded(project, currentFile)) {
      val currentFilePath = currentFile.path.removePrefix(basePath)
      val currentFileContents = currentFile.readText()
      contextBuilder.appendLine("The currently open file is $currentFilePath")
      contextBuilder.appendLine("Its contents are:")
      contextBuilder.appendLine("```")
      contextBuilder.appendLine(currentFileContents)
      contextBuilder.appendLine("```")
    }

    if (!DumbService.getInstance(project).isDumb) {
      val likelyCodeWords = query.likelyCodeWords().take(5) // take the first few words

      var addedIntro = false
      for (word in likelyCodeWords) {
        try {
          // Look up a definition in the project that the word may refer to.
          val matches = ProjectSearcherUtils.findElement(project, word) ?: continue
          val containingFile = matches.containingFile?.virtualFile ?: continue
          if (aiExcludeService.isFileExcluded(project, containingFile)) continue
          if (containingFile == currentFile) continue
          val text = matches.text
          val charLimit = 200 // Hard cap on any one symbol text
          val truncatedText = if (text.length < charLimit) text else text.take(charLimit) + "\n..."
          if (!addedIntro) {
            contextBuilder.appendLine("If the user's query is about code, these definitions from their project may be relevant:")
            addedIntro = true
          }
          contextBuilder.appendLine("`$word` may refer to\n```\n$truncatedText\n```")
          contextBuilder.appendLine("from ${matches.containingFile.virtualFile.name}.")
        } catch (t: Throwable) {
          when (t) {
            is ProcessCanceledException -> throw t
            is Exception, is AssertionError -> {
              // We don't want to fail the call and lose all context if a single word fails to
              // resolve, so we log and continue.
              Logger.getInstance(StringBuilder::class.java).warn("Error while searching for $word", t)
              continue
            }
          }
          throw t  // Rethrow anything else.
        }
      }
    }
    return contextBuilder.toString()
  }
}
