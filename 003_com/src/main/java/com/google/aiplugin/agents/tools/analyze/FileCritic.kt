package com.google.aiplugin.agents.tools.analyze

import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil

/** A problem found in a file. */
data class Warning(val severity: Severity, val description: String) {
  enum class Severity { ERROR }
}

/** Finds a file's problems before and after an edit, to tell the ones the edit brought in. */
object FileCritic {
  /** The syntax errors of [file]. */
  fun analyzeFile(project: Project, file: VirtualFile): List<Warning> = runReadAction {
    val psi = PsiManager.getInstance(project).findFile(file) ?: return@runReadAction emptyList()
    PsiTreeUtil.collectElementsOfType(psi, PsiErrorElement::class.java).map { Warning(Warning.Severity.ERROR, it.errorDescription) }
  }

  /** Brings the file's PSI up to [document]'s text. */
  fun flushDocumentEdits(project: Project, document: Document) = PsiDocumentManager.getInstance(project).commitDocument(document)

  /** The problems of [file] that [baseline], found before the edit, lacks. */
  fun analyzeChanges(project: Project, file: VirtualFile, baseline: List<Warning>) = Changes(analyzeFile(project, file) - baseline.toSet())

  class Changes(val introduced: List<Warning>) {
    fun describe(message: String) = "$message, with new problems:\n" + introduced.joinToString("\n") { "- ${it.description}" }
  }
}
