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
import org.jetbrains.annotations.VisibleForTesting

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
      val likelyCodeWords = likelyCodeWords(query).take(5) // take the first few words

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

/**
 * Splits the query into a list of words in descending likelihood of being a code word.
 *
 * The details of this should be iterated on to find the best. Maybe we should even use some
 * tokenizer, like the one used for BPE/SentencePiece, to split into word pieces. Though this could
 * make it harder to extract the whole code symbol again, so it might be better to extract whole
 * code symbol substrings from the query and consider them as whole words in addition to splitting
 * by non-alphanumeric characters.
 */
@VisibleForTesting
fun likelyCodeWords(query: String): List<String> {
  // Sorting is stable and then reversed, so ties end up in reverse order of first appearance. For
  // example, "and buildFile BUILD_FILE" scores -1, 1 and 2 and comes out as BUILD_FILE, buildFile,
  // and.
  return query
    // split on non-codey characters. This is hacky, and we should probably make it more robust.
    .split(Regex("[^\\w_]+"))
    .filter { it.isNotEmpty() }
    .distinct()
    .sortedBy {
      // The more likely it is to be a code word, the higher the score.
      // This is based on some rules that should probably be revised somehow.
      var score = 0
      // "the user woke up"
      //   ^ upper case, not camel case
      // "BuildFile"
      //  ^ upper case, camel case
      if (it.first().isUpperCase()) {
        score++
        if (it.drop(1).isCamelCased()) {
          score++
        }
      }

      // "buildFile" is likely code
      if (it.first().isLowerCase() && it.isCamelCased()) {
        score++
      }

      // "BUILD_FILE" or "build_file" is likely code
      if (it.contains("_")) {
        score++
      }

      // adjustment that short words are unlikely to be code
      if (it.length < 4) {
        score--
      }
      score
    }
    .reversed()
}

/**
 * True only with at least one upper case letter and no two adjacent ones, so "build" and "ABcd"
 * are false.
 */
private fun String.isCamelCased(): Boolean {
  var hasUpperCase = false
  forEachIndexed { index, c ->
    if (c.isUpperCase()) {
      hasUpperCase = true
    }
    // The first character has no predecessor, but its case still counts.
    if (index == 0) return@forEachIndexed
    if (c.isUpperCase() && this[index - 1].isUpperCase()) {
      // "ABcd" is not camel case
      return false
    }
  }
  return hasUpperCase
}
