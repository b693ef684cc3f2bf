// Stand-in for the Kotlin plug-in's module info lookup: an element's module is the library jar it comes from, or the project's sources.
package org.jetbrains.kotlin.idea.base.projectStructure

import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.name.Name

class ModuleInfo(val name: Name)

object ModuleInfoProviderUtils {
  fun getModuleInfo(element: PsiElement): ModuleInfo {
    val path = element.containingFile?.virtualFile?.path.orEmpty()
    return ModuleInfo(Name.special(if ("!/" in path) "<library ${path.substringBefore("!/").substringAfterLast('/')}>" else "<sources of ${element.project.name}>"))
  }
}
