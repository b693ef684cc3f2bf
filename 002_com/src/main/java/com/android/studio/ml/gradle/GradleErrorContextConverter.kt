package com.android.studio.ml.gradle

import com.android.tools.idea.gradle.project.build.events.GradleErrorContext
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiManager

/** A failed build's error as a query to the chat. */
object GradleErrorContextConverter {
  /** The question about the error, with the failed task and its message. */
  fun toQuery(context: GradleErrorContext) = buildString {
    append("Explain this build error")
    context.gradleTask?.let { append(" in task `$it`") }
    append(" and how to fix it:\n```\n${context.errorMessage.orEmpty().trim()}\n```")
  }

  /** The query, then the error's files as code. */
  fun toPrompt(context: GradleErrorContext, project: Project): Prompt = buildPrompt(project) {
    userMessage {
      text(toQuery(context), emptyList())
      for (file in context.sourceFiles) {
        val text = FileDocumentManager.getInstance().getDocument(file)?.text ?: continue
        val language = PsiManager.getInstance(project).findFile(file)?.language ?: continue
        code(text, language, listOf(file))
      }
    }
  }

  fun toChatBotRequestSource(context: GradleErrorContext) = StudioBot.RequestSource.BUILD
}
