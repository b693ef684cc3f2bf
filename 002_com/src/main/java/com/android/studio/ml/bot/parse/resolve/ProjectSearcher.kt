/*
 * Walks the project's base folder on disk, skipping any file or folder whose name starts with a
 * dot, parses each .kt or .java file within one of the given modules' scopes, and collects the
 * Kotlin named declarations and Java members named exactly name, in walk order.
 */
package com.android.studio.ml.bot.parse.resolve

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiMember
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.psi.KtNamedDeclaration

/** Finds the declarations of a simple name in the Kotlin and Java sources of the given modules. */
object ProjectSearcher {
  fun findElements(project: Project, modules: Collection<Module>, name: String): List<PsiElement> {
    // A missing base path, or no such folder in the local file system, gives an empty list.
    val root = project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) } ?: return emptyList()
    val found = mutableListOf<PsiElement>()
    VfsUtilCore.iterateChildrenRecursively(root, { !it.name.startsWith(".") }) { file ->
      if (file.extension in setOf("kt", "java") && modules.any { it.moduleScope.contains(file) }) {
        PsiManager.getInstance(project).findFile(file)?.let { psi ->
          found += PsiTreeUtil.findChildrenOfAnyType(psi, KtNamedDeclaration::class.java, PsiMember::class.java).filter { (it as? PsiNamedElement)?.name == name }
        }
      }
      // Returning true keeps the walk going through the whole tree.
      true
    }
    return found
  }
}
