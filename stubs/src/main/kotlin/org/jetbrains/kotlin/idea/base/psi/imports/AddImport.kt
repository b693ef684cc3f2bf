// Stand-in for the Kotlin plug-in's `addImport`: appends an import directive to the file's import list.
package org.jetbrains.kotlin.idea.base.psi.imports

import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.resolve.ImportPath

fun KtFile.addImport(fqName: FqName) {
  val factory = KtPsiFactory(project)
  val list = importList ?: return
  val added = list.add(factory.createImportDirective(ImportPath(fqName, false)))
  list.addBefore(factory.createNewLine(), added)
}
