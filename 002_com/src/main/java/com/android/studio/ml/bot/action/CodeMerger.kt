package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.parse.CodeBlock
import com.android.studio.ml.bot.parse.ideLanguage
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.JavaRecursiveElementVisitor
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiField
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.PsiMember
import com.intellij.psi.PsiMethod
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiFileRange
import com.intellij.psi.codeStyle.CodeStyleManager
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtParameter
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtScript
import org.jetbrains.kotlin.psi.KtTreeVisitorVoid
import org.jetbrains.kotlin.psi.psiUtil.startOffset

/**
 * Supports merging code sent by the bot into the user's file.
 */
class CodeMerger(private val project: Project) {

    /** Return true if the given element should not be matched in a merge; its children are still visited */
    private fun skip(dcl: KtDeclaration): Boolean {
        // Parameters, local properties and scripts never take part in matching, but visitMembers
        // still descends into them, so declarations nested inside are still found.
        return when (dcl) {
            is KtParameter -> true
            is KtProperty -> dcl.isLocal // Skip local properties
            is KtScript -> true
            else -> false
        }
    }

    /** Collect the elements in the given root and its children, map signature to PSI nodes */
    private fun collectElements(root: PsiElement, map: MutableMap<String, PsiElement>) {
        visitMembers(root) { element ->
            val signature = when (element) {
                is KtDeclaration -> element.getSignature()
                is PsiMember -> element.getSignature()
                else -> error("internal error")
            }
            // A repeated signature overwrites the earlier entry, so the last element with that
            // signature wins.
            map[signature] = element
            true
        }
    }

    /** Visit members of the given PSI tree, running the given [visitor] on each member */
    private fun visitMembers(target: PsiElement, visitor: (element: PsiElement) -> Boolean) {
        if (target is KtElement) {
            target.accept(object : KtTreeVisitorVoid() {
                override fun visitDeclaration(dcl: KtDeclaration) {
                    // A skipped declaration is never passed to the visitor and its children are
                    // always visited; otherwise the visitor's result decides whether to descend.
                    if (skip(dcl) || visitor(dcl)) {
                        super.visitDeclaration(dcl)
                    }
                }
            })
        } else {
            target.accept(object : JavaRecursiveElementVisitor() {
                override fun visitClass(aClass: PsiClass) {
                    if (visitor(aClass)) super.visitClass(aClass)
                }

                override fun visitMethod(method: PsiMethod) {
                    if (visitor(method)) super.visitMethod(method)
                }

                override fun visitField(field: PsiField) {
                    if (visitor(field)) super.visitField(field)
                }
            })
        }
    }

    /**
     * Adds entries to [mergeSignatures] for signatures that are not found in the user's code
     * but have an unambiguous match there. A signature can be one of:
     *
     * * foo
     * * foo(Int)
     * * foo(com.google.Foo)
     * * foo(com.google.Foo, Int)
     */
    private fun updateIncompleteSignatures(mergeSignatures: MutableMap<String, PsiElement>, target: PsiElement) {
        val existingSignatures = mutableMapOf<String, PsiElement>()
        collectElements(target, existingSignatures)
        if (existingSignatures.isEmpty()) return
        // Iterates over a snapshot of the keys because new entries are added to the map inside the
        // loop.
        for (signature in mergeSignatures.keys.toList()) {
            if (existingSignatures.containsKey(signature)) continue

            // singleOrNull yields null for zero or several candidates, so an ambiguous match falls
            // through to the next, looser rule and finally to continue.
            val match = existingSignatures.keys.singleOrNull { signature == removeTypeQualifiers(it) } // foo(Foo) -> foo(bar.other.Foo)
                ?: existingSignatures.keys.singleOrNull { signature == removeQualifier(it, false) }  // foo -> bar.foo
                ?: removeQualifier(signature, true).let { name ->
                    // Compare names only, without qualifiers and arguments
                    existingSignatures.keys.singleOrNull { existing -> name == removeQualifier(existing, true) }
                }
                ?: continue

            // If we already have a matching signature in the map (e.g. incorrect, but unqualified signature
            // matched with a perfect signature) then leave that alone.
            if (mergeSignatures.containsKey(match)) continue
            // Both lookups succeed because the keys come from these maps and entries are only ever
            // added.
            val mergeElement = mergeSignatures[signature]!!
            val existingElement = existingSignatures[match]!!
            // A function is never matched to a property or class of the same name, for example.
            if (mergeElement::class.java != existingElement::class.java) {
                // Only match between signatures of same type
                continue
            }
            // The original, incomplete key stays in the map, so both signatures point to the same
            // response element.
            mergeSignatures[match] = mergeElement
        }
    }

    /**
     * Extracts the text of the given element, where the text has been indented appropriately to the
     * right indentation of the destination
     */
    fun getElementText(source: PsiElement, destinationFile: PsiFile, destinationRange: TextRange): String {
        val text = source.text
        val destinationIndent = destinationFile.getIndent(destinationRange.startOffset)
        val sourceIndent = source.containingFile.getIndent(source.startOffset)
        // The indent is only shifted when the destination indent extends the source one. For
        // example, a source indent of 4 spaces and a destination indent of 8 give a 4-space prefix
        // on every line but the first. The first line needs no prefix because it replaces text
        // that already starts after the destination indent.
        if (sourceIndent != destinationIndent && destinationIndent.startsWith(sourceIndent)) {
            val adjust = destinationIndent.subSequence(sourceIndent.length, destinationIndent.length).toString()
            val lines = text.split("\n")
            return (lines[0] + "\n" + lines.subList(1, lines.size).joinToString("\n") { adjust + it }).trim()
        }

        return text.trim()
    }

    /**
     * Merges the members of the given block into a copy of the user's file.
     *
     * @param block              block to merge. Any text not belonging to a parsable file fragment is ignored.
     * @param userFile           file to merge into.
     * @param docsOnly           only merge documentation.
     * @param replaceDocs        Replace existing documentation if both the user code and the bot block have doc comments.
     * If false, just keeps the user doc comment.
     * @param applyFormatter     whether to reformat the changed ranges.
     * @return the transformed document, or null if no merge was done
     */
    fun mergeBlock(
        block: CodeBlock,
        userFile: PsiFile,
        docsOnly: Boolean = false,
        replaceDocs: Boolean = false,
        applyFormatter: Boolean = true
    ): Document? {
        val responseElements = mutableMapOf<String, PsiElement>()

        // Fragments that cannot be parsed give no PSI and are ignored.
        block.fragments.forEach { fragment ->
            fragment.getPsi(userFile)?.let { collectElements(it.fixupFragmentPsi(), responseElements) }
        }

        if (responseElements.isEmpty()) {
            return null
        }

        // The bot sometimes produces incorrect signatures. If we can safely patch a match, do so.
        updateIncompleteSignatures(responseElements, userFile)

        val documentManager = PsiDocumentManager.getInstance(project)
        val eitherDocument = documentManager.getDocument(userFile)

        if (eitherDocument == null) {
            return null
        }
        val document = eitherDocument

        val codeStyleManager = CodeStyleManager.getInstance(project)

        // Replacement text for each matched range of the user's file
        val edits = mutableMapOf<TextRange, String>()

        visitMembers(userFile) { element ->
            val visitChildren: Boolean

            val signature = when (element) {
                is KtDeclaration -> element.getSignature()
                is PsiMember -> element.getSignature()
                else -> error("internal error")
            }

            val responseElement = responseElements[signature]
            if (responseElement == null) {
                // No match for this element; keep looking in its children
                return@visitMembers true
            }

            if (docsOnly) {
                // Unless replaceDocs is set, an existing user doc comment is kept.
                if (replaceDocs || element.getComment() == null) {
                    responseElement.getComment()?.let { responseComment ->
                        val range = element.getComment()?.textRange ?: TextRange(element.startOffset, element.startOffset)
                        addDocumentation(userFile, edits, range, responseComment)
                    }
                }
                visitChildren = true
            } else if (element is KtClassOrObject || element is PsiClass) {
                if (element.getComment() == null && responseElement.getComment() != null) {
                    // An empty range at the element start means the doc comment is inserted
                    // without removing any text.
                    val range = TextRange(element.startOffset, element.startOffset)
                    addDocumentation(userFile, edits, range, responseElement.getComment()!!)
                }
                // Recurse to nested functions, classes etc
                visitChildren = true
            } else {
                // For all other elements, record changed text and don't recurse into the children
                visitChildren = false

                // The whole user element, including its existing doc comment, is replaced by the
                // response element's text.
                val range = element.textRange
                edits[range] = getElementText(responseElement, userFile, range)
            }

            visitChildren
        }

        if (edits.isEmpty()) {
            return null
        }

        // Apply the edits to a copy of the user's file, created in the language of the block
        val mergedPsiFile = PsiFileFactory.getInstance(project).createFileFromText(block.language!!.ideLanguage(), document.text)
        val mergedDocument = PsiDocumentManager.getInstance(project).getDocument(mergedPsiFile)!!

        WriteCommandAction.runWriteCommandAction(project) {
            val rangeMarkers = mutableListOf<RangeMarker>()

            // Apply edits from the end of the file backwards so earlier offsets stay valid
            var previousRange: TextRange? = null
            // Edits are applied in descending start order. The assert requires that no two ranges
            // touch or overlap, since an earlier edit would shift the offsets of a later one.
            edits.keys.sortedByDescending { it.startOffset }.forEach { range ->
                assert(previousRange == null || previousRange!!.startOffset > range.endOffset)
                val text = edits[range]!!
                mergedDocument.replaceString(range.startOffset, range.endOffset, text)
                // Adjust the range to cover the final range of changed text
                val rangeMarker = mergedDocument.createRangeMarker(TextRange(range.startOffset, range.startOffset + text.length))
                rangeMarkers.add(rangeMarker)
                previousRange = range
            }

            // The PSI must match the edited text before the formatter or the smart pointers can
            // work on it.
            documentManager.commitDocument(mergedDocument)

            if (applyFormatter) {
                val smartManager = SmartPointerManager.getInstance(project)
                val toFormat = mutableListOf<SmartPsiFileRange>()
                // All pointers are created before any reformatting, because each reformat shifts
                // the offsets of the ranges that follow it.
                rangeMarkers.forEach { rangeMarker ->
                    val range = rangeMarker.textRange
                    toFormat.add(smartManager.createSmartPsiFileRangePointer(mergedPsiFile, range))
                }
                toFormat.forEach { psiFileRange: SmartPsiFileRange ->
                    psiFileRange.psiRange?.let { psiRange ->
                        codeStyleManager.reformatRange(mergedPsiFile, psiRange.startOffset, psiRange.endOffset)
                    }
                }
            }

        }

        return mergedDocument
    }

    /**
     * Inserts the block's text as a comment at the end of a copy of the given PsiFile. The user's file is not modified.
     */
    fun mergeBlockAsComment(block: CodeBlock, userFile: PsiFile): Document {
        // Formatting is turned off, so the appended comment text is inserted exactly as received.
        return transformDocument(userFile, false) { document ->
            val comment = encloseInComments(block.text)
            document.insertString(document.textLength, comment)
        }
    }



    fun replaceSelection(block: CodeBlock, userFile: PsiFile, selectionRange: TextRange): Document {
        return transformDocument(userFile) { document ->
            // A selection of whole lines keeps its last line break.
            val lineBreak = if (selectionRange.substring(document.text).endsWith("\n") && !block.text.endsWith("\n")) "\n" else ""
            document.replaceString(selectionRange.startOffset, selectionRange.endOffset, block.text + lineBreak)
        }
    }

    fun insertBlock(block: CodeBlock, userFile: PsiFile, insertOffset: Int): Document {
        return transformDocument(userFile) { document ->
            document.insertString(insertOffset, block.text)
        }
    }

    /** Performs a Document edit on a copy of the user's file and, if [format] is set, reformats the modified text blocks. */
    private inline fun transformDocument(
        userFile: PsiFile,
        format: Boolean = true,
        crossinline transform: (document: Document) -> Unit
    ): Document {
        val documentManager = PsiDocumentManager.getInstance(project)
        val eitherDocument = documentManager.getDocument(userFile)
        if (eitherDocument == null) {
            throw RuntimeException("No document associated with ${userFile.name}")
        }
        val document = eitherDocument

        val mergedPsiFile = PsiFileFactory.getInstance(project).createFileFromText(userFile.language, document.text)
        val mergedDocument = PsiDocumentManager.getInstance(project).getDocument(mergedPsiFile)!!

        val changedRangeTracker = ChangedRangeTracker()

        if (format) {
            // The listener records only the edits made by transform, and it is removed before
            // formatting so that reformat changes are not tracked.
            mergedDocument.addDocumentListener(changedRangeTracker)
        }

        WriteCommandAction.runWriteCommandAction(project) {
            transform(mergedDocument)

            documentManager.commitDocument(mergedDocument)

            if (!format) {
                return@runWriteCommandAction
            }

            mergedDocument.removeDocumentListener(changedRangeTracker)

            changedRangeTracker.getChangedRanges().forEach { range ->
                if (range.isValid) {
                    CodeStyleManager.getInstance(project).reformatRange(mergedPsiFile, range.startOffset, range.endOffset)
                }
            }
        }

        return mergedDocument
    }

    fun encloseInComments(text: String): String {
        return buildString {
            // The leading newline keeps the comment off the file's last line.
            append("\n/* Could not merge the following response:\n")
            append(text)
            append("\n*/")
        }
    }

    private fun isQualified(s: String): Boolean {
        val paren = s.indexOf('(')
        val end = if (paren == -1) s.length else paren
        return s.lastIndexOf('.', end) != -1
    }

    /**
     * With paren at -1, the dot search looks backwards from the parenthesis, so dots inside the
     * argument list are ignored. For example, "bar.foo(a.Int)" becomes "foo(a.Int)", or "foo" when
     * dropArguments is set. An unqualified name starts at index 0.
     */
    private fun removeQualifier(s: String, dropArguments: Boolean): String {
        val paren = s.indexOf('(')
        return if (paren == -1) {
            s.substringAfterLast('.')
        } else {
            val afterDot = s.lastIndexOf('.', paren) + 1
            s.substring(afterDot, if (dropArguments) paren else s.length)
        }
    }

    /**
     * Remove qualifiers from the parameter types of a signature.
     * For example, foo(bar.other.Foo) -> foo(Foo)
     */
    private fun removeTypeQualifiers(s: String): String {
        // For example, foo(bar.other.Foo) becomes foo(Foo). Any text after the first ')' is
        // dropped.
        val paren = s.indexOf('(')
        if (paren == -1 || s.indexOf('.', paren) == -1) {
            return s
        }
        val end = s.indexOf(')', paren)
        if (end == -1) return s
        return buildString {
            append(s.substring(0, paren + 1))
            append(
                s.substring(paren + 1, end).split(",").joinToString(",") { if (it.contains(".")) it.substringAfterLast('.') else it }
            )
            append(')')
        }
    }

    private fun addDocumentation(
        userFile: PsiFile,
        edits: MutableMap<TextRange, String>,
        range: TextRange,
        responseComment: PsiComment
    ) {
        val comment = getElementText(responseComment, userFile, range)
        // The trailing newline plus the indent at the insertion point puts the user's element on
        // its own line below the comment, at its original indentation.
        edits[range] = comment + "\n" + userFile.getIndent(range.startOffset)
    }
}
