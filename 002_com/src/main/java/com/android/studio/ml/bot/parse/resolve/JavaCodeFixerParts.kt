package com.android.studio.ml.bot.parse.resolve

import com.android.studio.ml.bot.parse.areArgumentsCompatible
import com.android.studio.ml.bot.parse.isAnnotationDeclaration
import com.android.studio.ml.bot.parse.packagePrefix
import com.android.studio.ml.bot.parse.resolve.CodeFixer.QualificationEntry
import com.intellij.openapi.util.TextRange
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.JavaRecursiveElementVisitor
import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiCallExpression
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiInvalidElementAccessException
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiReferenceExpression
import java.util.concurrent.Callable
import kotlin.jvm.internal.Ref

/** The text a Java reference's range is replaced with. */
typealias ReplacementResult = String

/** Java's default filters for candidates: every element and every indexed item. */
object AddQualificationsElementFilter : (PsiElement) -> Boolean { override fun invoke(element: PsiElement) = true }

object AddQualificationsIndexFilter : (ImportData) -> Boolean { override fun invoke(data: ImportData) = true }

/**
 * Keeps the candidates [elementFilter] keeps that fit the argument count of the enclosing [call],
 * and only annotation declarations for a [reference] naming an annotation.
 */
class AddQualificationsFilter(private val elementFilter: (PsiElement) -> Boolean, private val call: PsiCallExpression?, private val reference: PsiElement) : (PsiElement) -> Boolean {
  override fun invoke(element: PsiElement) = elementFilter(element) &&
    (call == null || areArgumentsCompatible(call.argumentList?.expressionCount ?: 0, element)) &&
    (reference.parent !is PsiAnnotation || element.isAnnotationDeclaration())
}

/** After an indexed package, only indexed items of that package are candidates. */
object ReferenceExpressionElementFilter : (PsiElement) -> Boolean { override fun invoke(element: PsiElement) = false }

class ReferenceExpressionIndexFilter(private val qualifier: String) : (ImportData) -> Boolean {
  override fun invoke(data: ImportData) = data.importedItemPackageName == qualifier
}

class QualificationsAndPackagesCallable(private val fragment: PsiElement, private val visitor: JavaRecursiveElementVisitor) : Callable<Unit> {
  override fun call() = fragment.accept(visitor)
}

/** The qualified names the file imports. */
class ImportsCallable(private val file: PsiJavaFile) : Callable<MutableList<String>> {
  override fun call() = file.importList?.importStatements?.mapNotNull { it.qualifiedName }.orEmpty().toMutableList()
}

/** Replaces [expression] by the qualified name of [qualification]; if it can no longer be replaced, sets [anyImports] so it is imported instead. */
class QualifyInPlaceCommand(private val expression: PsiElement, private val fixer: CodeFixer, private val qualification: QualificationEntry, private val anyImports: Ref.BooleanRef) : Runnable {
  override fun run() {
    try {
      val factory = JavaPsiFacade.getElementFactory(fixer.project)
      val fqn = qualification.importData.importedItemFqName
      expression.replace(if (expression is PsiReferenceExpression) factory.createExpressionFromText(fqn, expression) else factory.createReferenceFromText(fqn, expression))
    } catch (e: PsiInvalidElementAccessException) {
      anyImports.element = true
    }
  }
}

/** Adds the import line [qualification] needs, once, and records its qualified name for [resultRange]. */
class AddImportCallable(
  private val qualification: QualificationEntry,
  private val anyImports: Ref.BooleanRef,
  private val fixer: CodeFixer,
  private val imports: MutableList<String>,
  private val missingImportLines: StringBuilder,
  private val replacements: MutableMap<TextRange, ReplacementResult>,
  private val resultRange: TextRange,
) : Callable<Unit> {
  override fun call() {
    val fqn = qualification.importData.importedItemFqName
    if ((qualification.addImport || anyImports.element) && fqn !in imports) {
      missingImportLines.append("import $fqn;\n")
      imports.add(fqn)
    }
    replacements[resultRange] = fqn
  }
}

/** Whether imports were added to a fragment that has none of its own. */
class HasMissingImportsCallable(private val fragment: PsiElement, private val missingImportLines: StringBuilder) : Callable<Boolean> {
  override fun call() = (fragment as? PsiJavaFile)?.importList?.importStatements.isNullOrEmpty() && missingImportLines.isNotEmpty()
}

/** The `artifact:version` of the indexed items the fragment already imports. */
class DependenciesFromImportsCallable(private val fragment: PsiElement) : Callable<List<String>> {
  override fun call() = (fragment as? PsiJavaFile)?.importList?.importStatements.orEmpty().mapNotNull { it.qualifiedName }.flatMap { path ->
    CombinedSimpleNameRegistry.lookup(path.removePrefix(packagePrefix(path)).drop(1))
      .filter { path.startsWith(it.importedItemPackageName) && it.artifact != null && it.version != null }
      .distinctBy { it.artifact }.map { "${it.artifact}:${it.version}" }
  }
}
