// Stand-in for the CMake plug-in's file references: an argument or string of a CMake file that names a file, relative
// to the CMake file's folder, refers to it.
package com.jetbrains.cmake.psi

import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.Processor
import com.intellij.util.QueryExecutor
import com.jetbrains.cmake.CMakeFile
import com.jetbrains.cmake.CMakeFileType
import com.jetbrains.cmake.CMakeTokens

open class CMakeFileReferencesSearch : QueryExecutor<PsiReference, ReferencesSearch.SearchParameters> {
  override fun execute(queryParameters: ReferencesSearch.SearchParameters, consumer: Processor<in PsiReference>): Boolean {
    val target = queryParameters.elementToSearch as? PsiFileSystemItem ?: return true
    val project = target.project
    val root = project.baseDir ?: return true
    val manager = PsiManager.getInstance(project)
    val cmakeFiles = mutableListOf<VirtualFile>()
    VfsUtilCore.iterateChildrenRecursively(root, null) { if (it.fileType == CMakeFileType) cmakeFiles += it; true }
    for (file in cmakeFiles) {
      val psi = manager.findFile(file) as? CMakeFile ?: continue
      for (leaf in PsiTreeUtil.collectElements(psi) { it.node.elementType == CMakeTokens.ARGUMENT || it.node.elementType == CMakeTokens.STRING }) {
        val name = leaf.text.removeSurrounding("\"")
        if (name.isEmpty() || file.parent.findFileByRelativePath(name) != target.virtualFile) continue
        val start = leaf.text.indexOf(name)
        val reference = object : PsiReferenceBase<PsiElement>(leaf, TextRange(start, start + name.length)) {
          override fun resolve() = target
        }
        if (!consumer.process(reference)) return false
      }
    }
    return true
  }
}
