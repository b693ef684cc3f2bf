package com.android.studio.ml.bot.diff

import com.android.studio.ml.bot.action.JvmCodeMerger
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile

/** Shows code a transform made against the file it was made from, in the diff window. */
open class BotDiffLauncher {
  /** Opens the diff of [psiFile] and [newText]; with [refineInfo], the diff joins [diffHistory] after its current entry. */
  open fun showDiff(
    project: Project,
    psiFile: PsiFile,
    newText: String,
    codeMerger: JvmCodeMerger,
    refineInfo: RefineInfo? = null,
    diffHistory: DiffHistory = DiffHistory.empty(),
  ) {
    val document = PsiDocumentManager.getInstance(project).getDocument(psiFile) ?: return
    val contents = DiffContentFactory.getInstance()
    val request = SimpleDiffRequest(psiFile.name, contents.create(project, document), contents.create(project, newText, psiFile.fileType), null, null)
    BotDiffUtils.showDiff(project, codeMerger, request, refineInfo?.let { diffHistory.appendFromCurrentPosition(DiffHistory.Entry(request, it)) } ?: diffHistory)
  }

  companion object {
    @JvmField val INSTANCE = BotDiffLauncher()
  }
}
