/*
 * Repairs a Kotlin code fragment by finding references that do not resolve, choosing a fully
 * qualified candidate for each, and then rewriting the code and adding imports. The inner visitor
 * walks the PSI tree under a smart-mode read action. It skips names that resolve or are already
 * imported, and it collects a candidate list for each remaining reference plus the set of packages
 * the fragment already uses. chooseBestQualification picks one candidate given a set of package
 * names. doFixes then applies the chosen entries, either as an in-place replacement inside a write
 * command or as an import line, and avoids duplicating existing imports or the Compose delegate
 * imports from getSpecialImports. The result holds the rewritten file text without package
 * declarations, the "artifact:version" strings, and a map from original text ranges to qualified
 * names.
 */
package com.android.studio.ml.bot.parse.resolve

import com.android.studio.ml.bot.parse.isAnnotationDeclaration
import com.android.studio.ml.bot.parse.isExtensionDeclaration
import com.android.studio.ml.bot.parse.areArgumentsCompatible
import com.android.studio.ml.bot.parse.isKotlinAnnotationReference
import com.android.studio.ml.bot.parse.packagePrefix
import com.android.studio.ml.bot.parse.removePackageDeclarations
import com.android.studio.ml.bot.parse.tryResolve
import com.android.studio.ml.bot.parse.withoutWhitespace
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiInvalidElementAccessException
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.idea.KotlinLanguage
import org.jetbrains.kotlin.idea.references.mainReference
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtImportDirective
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.psi.KtQualifiedExpression
import org.jetbrains.kotlin.psi.KtReferenceExpression
import org.jetbrains.kotlin.psi.KtSimpleNameExpression
import org.jetbrains.kotlin.psi.KtTreeVisitor
import org.jetbrains.kotlin.psi.KtUserType
import org.jetbrains.kotlin.psi.KtValueArgumentName
import org.jetbrains.kotlin.resolve.ImportPath
import java.util.concurrent.Callable

class KotlinCodeFixer(project: Project, context: PsiElement): CodeFixer(project, context) {

    /**
     * Passed to ImportGuesser so that candidates are searched for Kotlin.
     */
    override val language = KotlinLanguage.INSTANCE

    /**
     * Matches a val or var delegated with `by ... remember { ... state ... }`, ignoring case, so
     * `var count by remember { mutableStateOf(0) }` matches through the "State" in mutableStateOf.
     * Such delegation needs the getValue operator.
     */
    private val requiresGetValueRegex = """va[rl]\s*\S*\s*by\s*\S*remember\s*\{[\S\s]*state[\S\s]*}""".toRegex(setOf(RegexOption.IGNORE_CASE))

    /**
     * Same pattern but only for var, since only a mutable delegated property needs setValue. The
     * example above matches, while `val x by remember { mutableStateOf(0) }` does not.
     */
    private val requiresSetValueRegex = """var\s*\S*\s*by\s*\S*remember\s*\{[\S\s]*state[\S\s]*}""".toRegex(setOf(RegexOption.IGNORE_CASE))

    /**
     * Each rule uses singleOrNull, so a tie between candidates falls through to the next rule, and
     * an empty list ends at null. Example: Text from androidx.compose.material and from
     * androidx.compose.material3, with androidx.compose.ui among the packages. The Compose rule
     * finds two matches, so the material rule returns the material3 candidate.
     */
    override fun chooseBestQualification(options: List<QualificationEntry>, packages: Set<String>): QualificationEntry? {
        if (options.size == 1) {
            return options.single()
        }

        // Prioritize packages seen in source code
        options.singleOrNull { packages.contains(it.importData.importedItemPackageName) }?.let { return it }

        // If there's only one from androidx.compose when compose is present
        if (packages.any{it.startsWith("androidx.compose")}) {
            options.singleOrNull { it.importData.importedItemPackageName.startsWith("androidx.compose") }?.let { return it }
        }

        // Once a non-material3 Compose material candidate is present, the answer is the single
        // material3 candidate or null, and later rules are not tried.
        if (options.any { it.importData.importedItemPackageName.startsWith("androidx.compose.material") && !it.importData.importedItemPackageName.startsWith("androidx.compose.material3") }) {
            return options.singleOrNull { it.importData.importedItemPackageName.startsWith("androidx.compose.material3") }
        }

        // otherwise prioritize androidX over anything google
        if (options.any { it.importData.importedItemPackageName.startsWith("android.") || it.importData.importedItemPackageName.startsWith("com.google.android.") }) {
            // Likewise, the answer here is the single androidx candidate or null.
            return options.singleOrNull { it.importData.importedItemPackageName.startsWith("androidx.") }
        }

        return null
    }

    override fun doFixes(
        fragment: PsiElement,
        qualifications: Map<out PsiElement, QualificationEntry>,
        specialImports: List<String>,
    ): FixResult {
        // Filled for every qualification, whether the reference was rewritten in place or
        // imported.
        val diffs = mutableMapOf<TextRange, String>()
        val missingImportsBuilder = StringBuilder()
        // Holds paths that are already imported or queued for import, so that no import line is
        // written twice.
        val importPaths = mutableListOf<String>()

        // Collect the imports already present in the file
        if (fragment is KtFile) {
            // Non-blocking smart-mode read, awaited synchronously; every PSI read below follows
            // the same pattern.
            importPaths.addAll(ReadAction.nonBlocking(Callable {
                fragment.importDirectives.mapNotNull { it.importPath?.pathStr }
            }).inSmartMode(project).executeSynchronously())
        }

        // Compose delegate imports are queued first, so they come before the imports added for
        // qualifications.
        specialImports.forEach {
            val import = "import $it"

            if (!importPaths.contains(it)) {
                missingImportsBuilder.append(import).append("\n")
                importPaths.add(it)
            }
        }

        qualifications.forEach { (expression, qualification) ->
            val range = qualification.range
            // Set when the in-place replacement fails, so an import is added instead
            var addImportAnyways = false

            if (qualification.qualifyInPlace) {
                // PSI changes must happen inside a write command. If the element is no longer
                // valid, the exception is caught and an import is queued instead.
                WriteCommandAction.runWriteCommandAction(project, Runnable {
                    try {
                        expression.replace(KtPsiFactory(project).createExpression(qualification.importData.importedItemFqName))
                    } catch (e: PsiInvalidElementAccessException) {
                        addImportAnyways = true
                    }
                })
            }

            ReadAction.nonBlocking(Callable {
                // Extension candidates always carry addImport (see addQualifications). Other
                // candidates reach this branch only when the in-place replacement failed.
                if (qualification.addImport || addImportAnyways) {
                    val fqn = qualification.importData.importedItemFqName
                    val import = "import $fqn"

                    if (!importPaths.contains(fqn)) {
                        missingImportsBuilder.append(import).append("\n")
                        importPaths.add(fqn)
                    }
                }

                // The range was taken by the visitor before any replacement, so it points into the
                // original text.
                diffs[range] = qualification.importData.importedItemFqName
            }).inSmartMode(project).executeSynchronously()
        }

        // A blank line separates the added imports from the code only when the fragment has no
        // imports of its own, or is not a KtFile, and at least one import was added.
        if (ReadAction.nonBlocking(Callable { (fragment as? KtFile)?.importDirectives.isNullOrEmpty() && missingImportsBuilder.isNotEmpty() }).inSmartMode(project).executeSynchronously()) {
            missingImportsBuilder.append("\n")
        }

        // At this point the fragment will have fixes, all that remains is to send it the deps data
        val artifactsFromQualifications = qualifications.values.filter { it.importData.artifact != null && it.importData.version != null }.map { "${it.importData.artifact}:${it.importData.version}" }
        // The returned text comes from the whole containing file, not only from the fragment.
        val file = fragment.containingFile as KtFile

        // Each existing import yields a simple name: its imported name or, failing that, the part
        // of its path after the package prefix and the dot. Registry entries with that name are
        // kept when the import path starts with their package and they carry both an artifact and
        // a version, one per artifact. For example, an entry in package a.b matches an import of
        // a.b.Foo.
        val artifactsFromExistingImport = ReadAction.nonBlocking(Callable { (file.importList?.imports ?: file.importDirectives).mapNotNull { import -> val name = import.importedName?.asString() ?: import.importPath?.pathStr?.run { removePrefix(packagePrefix(this)).drop(1) } ?: return@mapNotNull null; CombinedSimpleNameRegistry.lookup(name).filter { import.importPath?.pathStr?.startsWith(it.importedItemPackageName) == true }.filter { it.artifact != null && it.version != null }.distinctBy { it.artifact }.map {"${it.artifact}:${it.version}"} }.flatten() }).inSmartMode(project).executeSynchronously()

        // New imports are prepended before package declarations are stripped, and the artifacts
        // from both sources are merged without duplicates.
        return FixResult((missingImportsBuilder.toString() + file.text).removePackageDeclarations(), artifactsFromQualifications.plus(artifactsFromExistingImport).distinct(), diffs)
    }

    override fun getSpecialImports(fragment: PsiElement): List<String> {
        val imports = mutableListOf<String>()

        // Works by plain text matching on the fragment, so it does not depend on resolution.
        val compileTime = fragment.text

        if (compileTime.contains(requiresGetValueRegex)) {
            imports.add("androidx.compose.runtime.getValue")
        }

        if (compileTime.contains(requiresSetValueRegex)) {
            imports.add("androidx.compose.runtime.setValue")
        }

        return imports
    }

    /**
     * The visitor's collections are filled inside the read action and only read after it
     * completes.
     */
    override fun getQualificationsAndPackages(fragment: PsiElement): QualificationsAndPackages {
        val visitor = FullyQualifyAndImportVisitor()

        ReadAction.nonBlocking(Callable {
            fragment.accept(visitor)
        }).inSmartMode(project).executeSynchronously()
        return QualificationsAndPackages(visitor.qualifications, visitor.usedPackages)
    }

    /**
     * usedPackages gathers the packages of the file's imports, of every reference with exactly one
     * candidate, and of receivers that are indexed packages.
     */
    inner class FullyQualifyAndImportVisitor : KtTreeVisitor<Void>() {
        val qualifications: MutableMap<KtReferenceExpression, List<QualificationEntry>> = mutableMapOf()
        val usedPackages: MutableSet<String> = mutableSetOf()
        /**
         * Set in visitKtFile before the children are visited. It stays empty when the walk starts
         * below the file, so no reference is then skipped as already imported.
         */
        var importPaths: List<ImportPath> = emptyList()

        /**
         * elementFilter and the argument check test PSI declarations, while indexFilter tests
         * ImportData entries.
         */
        fun addQualifications(reference: KtReferenceExpression, simpleName: String, addImport: Boolean = true, qualifyInPlace: Boolean = true, elementFilter: (PsiElement) -> Boolean = { true }, indexFilter: (ImportData) -> Boolean = { true }) {
            // Some references should not be qualified
            if (reference is KtCallExpression) {
                return
            }

            // Each candidate must accept the argument count of the nearest enclosing call, so for
            // foo in foo(1, 2) only declarations compatible with two arguments pass. Under an
            // annotation reference, only annotation declarations pass.
            val parentCall = PsiTreeUtil.getParentOfType(reference, KtCallExpression::class.java, true)
            val filter: (PsiElement) -> Boolean = { e -> elementFilter(e) && (parentCall == null || areArgumentsCompatible(parentCall.valueArguments.size, e)) && (!reference.isKotlinAnnotationReference() || e.isAnnotationDeclaration()) }

            // Extension candidates are imported but never rewritten. All other candidates are
            // rewritten in place but never imported, each as the caller's flags allow.
            val qualificationOptions = ImportGuesser(project, context).getImportsFor(simpleName, language, filter, indexFilter).map { QualificationEntry(range = reference.textRange, importData = it.import, priority = it.priority, addImport = it.import.isExtension && addImport, qualifyInPlace = !it.import.isExtension && qualifyInPlace) }

            if (qualificationOptions.size == 1) {
                // A package is marked as used only when the result is unambiguous.
                usedPackages.add(qualificationOptions.single().importData.importedItemPackageName)
            }

            // Stored even when empty, which the extension fallback below relies on.
            qualifications[reference] = qualificationOptions
        }

        override fun visitKtFile(file: KtFile, data: Void?): Void? {
            importPaths = file.importDirectives
                .mapNotNull { importDirective ->
                    val path = importDirective.importPath

                    path?.pathStr?.let {
                        // The package of each existing import counts as already used.
                        val packageName = packagePrefix(it)
                        if (packageName != null) {
                            usedPackages.add(packageName)
                        }
                    }
                    path
                }

            return super.visitKtFile(file, data)
        }

        /**
         * Returning null without calling super keeps the walk out of import directives, so their
         * names are never qualified.
         */
        override fun visitImportDirective(importDirective: KtImportDirective, data: Void?): Void? {
            return null
        }

        override fun visitReferenceExpression(expression: KtReferenceExpression, data: Void?): Void? {
            // Named argument labels are left as they are
            if (PsiTreeUtil.getParentOfType(expression, KtValueArgumentName::class.java, false) != null) {
                return super.visitReferenceExpression(expression, data)
            }

            // A name that matches what an existing import brings in is left alone, even if it does
            // not resolve.
            if (importPaths.any { it.importedName?.asString() == expression.mainReference.canonicalText }) {
                return super.visitReferenceExpression(expression, data)
            }

            // A reference that resolves needs no fix, but its children are still visited.
            expression.mainReference.tryResolve()?.let {
                return super.visitReferenceExpression(expression, data)
            }

            // The grandparent case covers a callee such as foo in x.foo(), whose parent is the
            // call and whose grandparent is the qualified expression.
            val qualifiedExpressionParent = (expression.parent as? KtQualifiedExpression) ?: (expression.parent?.parent as? KtQualifiedExpression)

            if (qualifiedExpressionParent != null) {
                // The receiver text, without whitespace, is checked as a package name, such as
                // "a.b" in a.b.Foo.
                val receiverPackagePrefix = qualifiedExpressionParent.receiverExpression.text.withoutWhitespace()

                // For x.foo() the reference foo is the selector's callee, so this branch runs only
                // when "x" is not an indexed package. For Foo.bar() the reference Foo is the
                // receiver, so it takes this branch either way.
                if ((expression != qualifiedExpressionParent.selectorExpression && (expression.parent !is KtCallExpression || expression.parent != qualifiedExpressionParent.selectorExpression)) ||
                    !CombinedSimpleNameRegistry.isPackageIndexed(receiverPackagePrefix)) {
                    // If there was a potential call preceding this reference
                    // OR
                    // The thing before the last dot wasn't a known build indexed package

                    if (expression is KtSimpleNameExpression && expression.text.firstOrNull()?.isLowerCase() == true && expression != qualifiedExpressionParent.receiverExpression) {
                        // A lowercase name after a dot, such as foo in x.foo(), is looked up only
                        // among extensions. It is imported, but its text is not rewritten.
                        addQualifications(expression, expression.text.withoutWhitespace(), true, false, elementIsExtension) { it.isExtension }
                        return super.visitReferenceExpression(expression, data)
                    }

                    if (expression is KtSimpleNameExpression && expression == qualifiedExpressionParent.receiverExpression) {
                        // Import class and qualify it
                        addQualifications(expression, expression.text.withoutWhitespace())
                    } else if ((expression.parent as? KtCallExpression) == qualifiedExpressionParent.receiverExpression) {
                        // The receiver is a call of this reference, import and qualify it
                        addQualifications(expression, expression.text.withoutWhitespace())
                    }
                } else {
                    // We have a known package name preceding this.
                    addQualifications(expression, expression.text.withoutWhitespace(), addImport = false, qualifyInPlace = false, elementFilter = { false }) { it.importedItemPackageName == receiverPackagePrefix }
                    // With a known package as receiver, index entries are limited to that package
                    // and the element filter rejects every PSI element. Nothing is imported or
                    // rewritten, and the package is marked as used.
                    usedPackages.add(receiverPackagePrefix)
                }

            } else {
                // Strict search for an enclosing user type, so a type reference is handled by its
                // type's name, without its type arguments.
                PsiTreeUtil.getParentOfType(expression, KtUserType::class.java, true)?.let { parentType ->
                    // If there's a type / qualified type
                    if (parentType.qualifier == null) {
                        // If there's no qualifier
                        // import it
                        addQualifications(expression, parentType.text.withoutWhitespace().substringBefore('<'))
                    } else {
                        // There is a qualifier, so check if it's in the list of indexed packages
                        val receiverPackagePrefix = parentType.qualifier!!.text?.withoutWhitespace()

                        // For an unqualified type, the reference List in List<Foo> has type text
                        // "List<Foo>" and is looked up as "List". A qualified type gets no
                        // candidates; its package is only marked as used when the qualifier text
                        // is an indexed package.
                        if (receiverPackagePrefix != null && CombinedSimpleNameRegistry.isPackageIndexed(receiverPackagePrefix)) {
                            // If it's in the list of indexed packages, add it to the used packages
                            usedPackages.add(packagePrefix(parentType.text.withoutWhitespace()))
                        }
                    }
                } ?: run {
                    // There's no qualified type or type here
                    val isCapitalized = expression.text.withoutWhitespace().first().isUpperCase()

                    // A capitalized plain name is looked up, then imported or qualified in place
                    // according to each candidate's kind.
                    if (isCapitalized) {
                        // Import class and qualify it
                        addQualifications(expression, expression.text.withoutWhitespace())
                    }

                    // A lowercase callee first searches non-extension top-level functions, which
                    // are qualified in place.
                    if (expression.parent is KtCallExpression && !isCapitalized) {
                        // Import toplevel functions
                        addQualifications(expression, expression.text.withoutWhitespace(), addImport = true, qualifyInPlace = true, elementFilter = elementIsNotExtension) { !it.isExtension }

                        // Extensions are tried only when that search returned no candidates, and
                        // they are imported without rewriting.
                        if (qualifications[expression]?.isEmpty() == true) {
                            // Import extension functions
                            addQualifications(expression, expression.text.withoutWhitespace(), addImport = true, qualifyInPlace = false, elementFilter = elementIsExtension) { it.isExtension }
                        }
                    }
                }
            }

            // Children are visited on every path through this method.
            return super.visitReferenceExpression(expression, data)
        }
    }

    companion object {
        /**
         * Predicates passed as element filters to addQualifications.
         */
        val elementIsExtension: (PsiElement) -> Boolean = { it.isExtensionDeclaration() }
        val elementIsNotExtension: (PsiElement) -> Boolean = { !it.isExtensionDeclaration() }
        val elementIsAnnotation: (PsiElement) -> Boolean = { it.isAnnotationDeclaration() }
    }

}
