/*
 * Finds names in a Java fragment that do not resolve, looks up importable classes for them, and
 * rewrites the fragment to use those classes. getQualificationsAndPackages runs the inner visitor
 * over the PSI in a smart-mode read action. The visitor records, for each reference, every
 * QualificationEntry that ImportGuesser offers, plus the packages the code already uses.
 * chooseBestQualification narrows each list to one entry. doFixes takes one entry per reference,
 * qualifies it in a write command, collects import lines in read actions, and prepends them to the
 * fragment text along with the artifact coordinates the imports need.
 */
package com.android.studio.ml.bot.parse.resolve

import com.android.studio.ml.bot.parse.packagePrefix
import com.android.studio.ml.bot.parse.removePackageDeclarations
import com.android.studio.ml.bot.parse.tryResolve
import com.android.studio.ml.bot.parse.withoutWhitespace
import com.intellij.lang.java.JavaLanguage
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.JavaRecursiveElementVisitor
import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiCallExpression
import com.intellij.psi.PsiCodeFragment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiJavaCodeReferenceElement
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiReferenceExpression
import com.intellij.psi.PsiReferenceList
import com.intellij.psi.PsiTypeElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.PsiUtil
import kotlin.jvm.internal.Ref

class JavaCodeFixer(project: Project, context: PsiElement) : CodeFixer(project, context) {
    /**
     * Holds state for a single walk, so each fragment needs a fresh instance; the three fields
     * below are only meaningful after the walk has finished.
     */
    inner class FullyQualifyAndImportVisitor : JavaRecursiveElementVisitor() {
        /**
         * Stores candidates per reference. An empty list is stored when nothing matches, so a key
         * being present only means that the reference was looked up.
         */
        val qualifications = mutableMapOf<PsiElement, List<QualificationEntry>>()
        /**
         * Collects packages of existing imports, of references with exactly one candidate, and of
         * indexed qualifiers.
         */
        val usedPackages = mutableSetOf<String>()
        /**
         * Holds each import path with its package prefix and the following separator removed.
         * References whose whole text equals one of these are skipped as already imported. The
         * list is replaced, not merged, each time a file is visited.
         */
        var importPaths = listOf<String>()

        /**
         * Asks ImportGuesser for classes named simpleName and stores the results under reference.
         * addImport and qualifyInPlace are copied into every entry and later steer doFixes; the
         * two filters drop unsuitable elements and index rows.
         */
        fun addQualifications(
            reference: PsiElement,
            simpleName: String,
            addImport: Boolean = false,
            qualifyInPlace: Boolean = true,
            elementFilter: (PsiElement) -> Boolean = AddQualificationsElementFilter,
            indexFilter: (ImportData) -> Boolean = AddQualificationsIndexFilter
        ) {
            // A call expression is never qualified as a whole; the recursive walk still reaches
            // the references inside it.
            if (reference is PsiCallExpression) {
                return
            }

            // Finds the nearest call strictly above the reference (null outside any call), which
            // the filter uses to judge candidates against that call.
            val call = PsiTreeUtil.getParentOfType(reference, PsiCallExpression::class.java, true)

            // A filter as to what we don't want, to ensure we use the correct importable element.
            val fqnFilter =
                AddQualificationsFilter(elementFilter, call, reference)

            val filteredMatches =
                ImportGuesser(project, context)
                    .getImportsFor(
                        simpleName,
                        JavaLanguage.INSTANCE,
                        fqnFilter,
                        indexFilter
                    )
                    .map {
                        QualificationEntry(
                            reference.textRange,
                            it.import,
                            it.priority,
                            addImport,
                            qualifyInPlace
                        )
                    }

            // Only an unambiguous match marks its package as used; with two or more candidates the
            // package is left unrecorded.
            if (filteredMatches.size == 1) {
                usedPackages.add(filteredMatches.single().importData.importedItemPackageName)
            }

            qualifications[reference] = filteredMatches
        }

        override fun visitFile(file: PsiFile) {
            if (file is PsiCodeFragment) {
                // A text fragment has no import list, so its lines are scanned instead. A line
                // must start exactly with `import ` (indented lines are missed). It is trimmed,
                // its last character (the semicolon) is dropped, and the keyword is removed, so
                // `import a.b.C;` becomes `a.b.C`.
                val imports = file.text.lines()
                    .filter { line ->
                        line.startsWith("import ")
                    }
                    .map { line ->
                        val importedPath = line.trim().dropLast(1).removePrefix("import ")
                        usedPackages.add(packagePrefix(importedPath))
                        importedPath.removePrefix(packagePrefix(importedPath)).drop(1)
                    }
                importPaths = imports
            }

            super.visitFile(file)
        }

        override fun visitJavaFile(file: PsiJavaFile) {
            // Takes paths from real import statements. Statements without a qualified name are
            // skipped, and a missing import list gives an empty list.
            val imports = file.importList?.importStatements?.mapNotNull { statement ->
                val importedPath = statement.qualifiedName
                if (importedPath != null) {
                    usedPackages.add(packagePrefix(importedPath))
                    importedPath.removePrefix(packagePrefix(importedPath)).drop(1)
                } else {
                    null
                }
            } ?: listOf()
            importPaths = imports

            super.visitJavaFile(file)
        }

        override fun visitReferenceElement(reference: PsiJavaCodeReferenceElement) {
            // References that are already qualified are left as written; only their children are
            // visited.
            if (reference.isQualified) {
                super.visitReferenceElement(reference)
                return
            }

            // A name matching an import tail is already imported and needs no lookup.
            if (importPaths.any { it == reference.text }) {
                super.visitReferenceElement(reference)
                return
            }

            // Only handle a reference that is the qualifier of its parent reference.
            val parentReference = reference.parent
            // Inside a dotted reference, only the leftmost part is a candidate. For `Foo.Result`,
            // `Foo` is handled, and `Result` is skipped because it is not its parent's qualifier.
            if (parentReference is PsiJavaCodeReferenceElement && parentReference.qualifier != reference) {
                super.visitReferenceElement(reference)
                return
            }

            var parent = reference.parent

            // Walk up a chain of qualified references to the outermost one,
            // e.g. from `Foo` to `Foo.Result`.
            var resolveTarget = reference
            while (parent is PsiJavaCodeReferenceElement) {
                resolveTarget = parent
                parent = resolveTarget.parent
            }

            // The regex accepts dotted names with an optional generic suffix, such as `Foo`,
            // `a.Foo` or `Map<K, V>`. It rejects arrays like `int[]`, and underscores are allowed
            // only in the last segment.
            val couldBeAnnotation = parent.let { parentLet ->
                parentLet is PsiAnnotation &&
                    (resolveTarget as PsiJavaCodeReferenceElement).resolve() == null &&
                    resolveTarget.text.matches(Regex("([a-zA-Z0-9]+\\.)*[a-zA-Z0-9_]+(<.*>)?"))
            }

            // This is the same test for a type element, but it checks whether the type's class
            // resolves rather than the reference.
            val couldBeUnresolvedType = parent is PsiTypeElement &&
                PsiUtil.resolveClassInType(parent.type) == null &&
                parent.text.matches(Regex("([a-zA-Z0-9]+\\.)*[a-zA-Z0-9_]+(<.*>)?"))

            // Qualify references in reference lists, unresolved annotations and unresolved types.
            if (parent is PsiReferenceList || couldBeAnnotation || couldBeUnresolvedType) {
                // Strips type arguments, so `List<String>` is looked up as `List`.
                val name = reference.text.let {
                    if (it.contains("<")) {
                        it.substringBefore("<")
                    } else {
                        it
                    }
                }

                // The key is the innermost reference, for example `Foo` in `Foo.Result`, even when
                // the checks above were made on the outer chain.
                addQualifications(reference, name.withoutWhitespace())
            }
            super.visitReferenceElement(reference)
        }

        override fun visitReferenceExpression(expression: PsiReferenceExpression) {
            // Only bare alphanumeric identifiers are considered. Names containing underscores,
            // dots or other characters fall through to normal traversal.
            if (!expression.isQualified && expression.text.matches(Regex("[a-zA-Z0-9]+"))) {
                // Let's try to get the canonical simple-name
                val simpleName = expression.referenceName

                if (importPaths.any { it == expression.text }) {
                    super.visitReferenceExpression(expression)
                    return
                }

                // Anything that already resolves, such as a local variable or field, is left
                // alone.
                val resolved = expression.tryResolve()
                if (resolved != null) {
                    super.visitReferenceExpression(expression)
                    return
                }

                val simpleNameImport = importPaths.singleOrNull {
                    it == expression.text
                }
                if (simpleNameImport != null) {
                    super.visitReferenceElement(expression)
                    return
                }

                // Looks one or two levels up for a qualified reference expression. The grandparent
                // covers `Foo().bar`, where the call sits between `Foo` and the qualified
                // reference.
                val qualifiedExpressionParent = listOf(expression.parent, expression.parent?.parent)
                    .filterIsInstance<PsiReferenceExpression>()
                    .firstOrNull { it.isQualified }

                if (qualifiedExpressionParent != null) {
                    val qualifier = qualifiedExpressionParent.qualifier!!.text.withoutWhitespace()

                    // When the name matches the parent's canonical text and the qualifier is a
                    // package known to the registry, the candidates are looked up without in-place
                    // qualification. doFixes then only adds imports for them, and the qualifier is
                    // recorded as a used package.
                    if (simpleName == qualifiedExpressionParent.reference?.canonicalText &&
                        CombinedSimpleNameRegistry.isPackageIndexed(qualifier)
                    ) {
                        addQualifications(
                            expression,
                            expression.text.withoutWhitespace(),
                            qualifyInPlace = false,
                            elementFilter = ReferenceExpressionElementFilter,
                            indexFilter = ReferenceExpressionIndexFilter(qualifier)
                        )

                        usedPackages.add(qualifier)
                    } else if ((!expression.isQualified && // Only an unqualified expression can be the parent's qualifier
                            expression == qualifiedExpressionParent.qualifier) ||
                        expression.parent as? PsiCallExpression == qualifiedExpressionParent.qualifier
                    ) {
                        // Handles two shapes: the expression is the qualifier itself, as in
                        // `Foo.bar`, or its enclosing call is the qualifier, as in `Foo().bar`.
                        addQualifications(expression, expression.text.withoutWhitespace())
                    } else {
                        // Other positions under a qualified parent are visited but not qualified.
                        super.visitReferenceElement(expression)
                        return
                    }
                } else {
                    // A bare name with no qualified parent, such as an argument `Foo`, is looked
                    // up directly.
                    addQualifications(expression, expression.text.withoutWhitespace())
                }
                super.visitReferenceElement(expression)
                return
            }
            super.visitReferenceExpression(expression)
        }
    }

    override val language = JavaLanguage.INSTANCE

    override fun chooseBestQualification(
        options: List<QualificationEntry>,
        packages: Set<String>
    ): QualificationEntry? {
        // Takes the first candidate in the order ImportGuesser returned them and does not consult
        // packages; an empty list yields null.
        return options.firstOrNull()
    }

    override fun getQualificationsAndPackages(fragment: PsiElement): QualificationsAndPackages {
        val visitor = FullyQualifyAndImportVisitor()
        val callable = QualificationsAndPackagesCallable(fragment, visitor)
        // Runs the walk in a non-blocking read action, waiting for smart mode because the lookups
        // need indices. The visitor's fields are read only after executeSynchronously returns.
        ReadAction
            .nonBlocking(callable)
            .inSmartMode(project)
            .executeSynchronously()

        return QualificationsAndPackages(visitor.qualifications, visitor.usedPackages)
    }

    override fun doFixes(
        fragment: PsiElement,
        qualifications: Map<out PsiElement, QualificationEntry>,
        specialImports: List<String>
    ): FixResult {
        val replacements = mutableMapOf<TextRange, ReplacementResult>()

        val missingImportLines = StringBuilder()

        // Only a real Java file has import statements to read; other fragments start with an empty
        // list.
        val imports = if (fragment is PsiJavaFile) {
            val callable = ImportsCallable(fragment)
            ReadAction.nonBlocking(callable)
                .inSmartMode(project)
                .executeSynchronously()
        } else {
            mutableListOf()
        }

        qualifications.forEach { (expression, qualification) ->
            val resultRange = qualification.range

            // A flag shared between the write command and the import step. The command always runs
            // first when qualifyInPlace is set, so the import step sees whatever the command left
            // in the flag.
            val anyImports = Ref.BooleanRef()

            // Edits are made in a write command, separate from the read actions around it.
            if (qualification.qualifyInPlace) {
                WriteCommandAction.runWriteCommandAction(
                    project,
                    QualifyInPlaceCommand(expression, this, qualification, anyImports)
                )
            }

            // Import lines are added to missingImportLines, and replacements are recorded against
            // the range captured from the qualification before any edit.
            val readAction = ReadAction.nonBlocking(
                AddImportCallable(
                    qualification,
                    anyImports,
                    this,
                    imports,
                    missingImportLines,
                    replacements,
                    resultRange
                )
            )
            readAction.inSmartMode(project).executeSynchronously()
        }

        // When imports were gathered, a blank line separates them from the code.
        if (ReadAction.nonBlocking(HasMissingImportsCallable(fragment, missingImportLines))
            .inSmartMode(project).executeSynchronously()
        ) {
            missingImportLines.appendLine()
        }

        // Builds `artifact:version` strings for entries that have both values; entries missing
        // either one add no dependency.
        val importDependencies = qualifications.values.filter { qualification ->
            qualification.importData.artifact != null && qualification.importData.version != null
        }.map { qualification ->
            "${qualification.importData.artifact}:${qualification.importData.version}"
        }

        val missingImportDependencies = ReadAction.nonBlocking(DependenciesFromImportsCallable(fragment))
            .inSmartMode(project).executeSynchronously()

        // The fragment text is read after the in-place edits, with the import lines placed before
        // it. Any package line in the fragment would now follow those imports.
        val result = (missingImportLines.toString() + fragment.text).removePackageDeclarations()

        // Dependencies from qualifications and from the fragment's own imports are combined and
        // deduplicated with distinct.
        return FixResult(
            result,
            (importDependencies + missingImportDependencies).distinct(),
            replacements
        )
    }
}
