// Stand-in for the host's references search: the searchers registered on `com.intellij.referencesSearch` report the
// references to an element.
package com.intellij.psi.search.searches

import com.intellij.openapi.application.ApplicationManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.util.QueryExecutor

object ReferencesSearch {
  const val EP_NAME = "com.intellij.referencesSearch"

  class SearchParameters(val elementToSearch: PsiElement)

  /** Every reference that a registered searcher reports, until one of them stops the search. */
  @JvmStatic fun search(element: PsiElement): List<PsiReference> {
    val found = mutableListOf<PsiReference>()
    val area = ApplicationManager.getApplication().extensionArea
    if (!area.hasExtensionPoint(EP_NAME)) return found
    val parameters = SearchParameters(element)
    for (searcher in area.getExtensionPoint<QueryExecutor<PsiReference, SearchParameters>>(EP_NAME).extensionList)
      if (!searcher.execute(parameters) { found += it; true }) break
    return found
  }
}
