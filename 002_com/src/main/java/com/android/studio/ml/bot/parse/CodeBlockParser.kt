package com.android.studio.ml.bot.parse

import com.android.studio.ml.SmlMetadata
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

/** Turns the code of an answer's code block in one of its [languages] into a [CodeBlock]. */
interface CodeBlockParser {
  val languages: List<MimeType>

  fun parse(response: String, metadata: SmlMetadata, language: MimeType, project: Project, context: PsiElement?, skipPostProcessing: Boolean): CodeBlock?

  companion object {
    private val EP_NAME = ExtensionPointName.create<CodeBlockParser>("com.android.sml.codeBlockParser")

    /** The first registered parser for [language], or null if none takes it. */
    fun getInstance(language: MimeType): CodeBlockParser? = EP_NAME.extensionList.firstOrNull { language in it.languages }
  }
}
