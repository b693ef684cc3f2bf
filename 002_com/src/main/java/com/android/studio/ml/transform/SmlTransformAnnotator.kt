package com.android.studio.ml.transform

import aida.io.grpc.StatusRuntimeException
import com.android.studio.ml.SmlTransformRequest
import com.android.studio.ml.SmlTransformSample
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.descendants
import org.jetbrains.kotlin.psi.KtBlockExpression
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtClassBody
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtFunction
import java.util.concurrent.TimeUnit

/**
 * Provides lightbulb actions for syntax errors, to automatically apply a fix
 * based on SML.
 */
class SmlTransformAnnotator : ExternalAnnotator<List<SmlTransformAnnotator.AnnotationInfo>,
    List<SmlTransformAction>>() {
    /**
     * Caches that stores recently used RPC responses for transform requests
     */
    private val fixesCache: Cache<SmlTransformRequest, SmlTransformSample> =
        CacheBuilder.newBuilder().maximumSize(100)
            .expireAfterAccess(5, TimeUnit.MINUTES)
            .build()

    /**
     * Descendant element to be used as the root for a transformation context;
     * this also provides a way to restrict the elements that can be transformed.
     */
    fun logicalParentOf(element: PsiElement): KtElement? {
        // strict=false lets the error element itself match if it is a KtElement; with no Kotlin
        // ancestor there is no context and the error gets no action.
        val parentOfType = PsiTreeUtil.getParentOfType(element, KtElement::class.java, false) ?:
            return null

        val acceptableTypes = setOf(KtFile::class, KtClass::class, KtClassBody::class,
                KtFunction::class, KtBlockExpression::class)

        // Traverse up the AST until reaching an ancestor node that matches one of the types
        // specified as a 'containerType'.
        var current: PsiElement = parentOfType
        var parent: PsiElement = current
        // Climbs until the parent is one of the accepted container types and returns the child
        // just below it, so the context is the whole statement or declaration inside that
        // container. If the starting element is itself an accepted type, it is returned unchanged.
        while (parent::class !in acceptableTypes) {
            current = parent
            parent = parent.parent
        }
        return current as KtElement
    }

    /**
     * Auxiliary object that stores information about a syntax error in a KtFile.
     *
     * @property project Intellij project where the user code resides
     * @property highlightingRange Error range that should be displayed in the IDE
     * @property contextRangeMarker Range to be used to generate a transform context
     * @property request Transform request for the backend services, containing the context
     * @constructor Creates a new instance of [AnnotationInfo]
     */
    data class AnnotationInfo(
        val project: Project,
        val highlightingRange: TextRange,
        val contextRangeMarker: RangeMarker,
        val request: SmlTransformRequest
    )

    /**
     * Transform action for the Intellij IDE, that is computed upon request from an instance of
     * [AnnotationInfo] using backend services
     */
    private fun getTransformAction(info: AnnotationInfo): SmlTransformAction? {
        val req = info.request
        val range = info.contextRangeMarker

        /**
         * Equal requests reuse a stored response for up to five minutes after last access, with at
         * most 100 entries kept.
         */
        val cached = fixesCache.getIfPresent(req)
        val transform = cached ?: try {
            val text = req.context
            // Calls to PsiElement data are surrounded by runReadAction,
            // to prevent concurrent write actions
            val doc = runReadAction { range.document }

            val virtualFile = FileDocumentManager.getInstance().getFile(doc) ?: return null
            val transform = TransformRequestsHandler(virtualFile, info.project).requestTransform(
                    req) ?: return null
            fixesCache.put(req, transform)
            // A suggestion identical to the context changes nothing, so no action is offered.
            if (transform.suggestedCode == text) {
                return null
            }
            transform
        } catch (e: StatusRuntimeException) {
            Logger.getInstance(SmlTransformAnnotator::class.java).warn(e)
            return null
        }
        if (transform.suggestedCode == req.context) {
            return null
        }
        return SmlTransformAction(info.highlightingRange, req.context, transform,
                info.contextRangeMarker)
    }

    override fun collectInformation(
        file: PsiFile,
        editor: Editor,
        hasErrors: Boolean
    ): List<AnnotationInfo> {
        // Without syntax errors no requests are sent.
        if (!hasErrors) {
            return emptyList()
        }
        val doc = editor.document
        return file.descendants().filterIsInstance<PsiErrorElement>().mapNotNull {
            val element = logicalParentOf(it) ?: return@mapNotNull null
            val text = element.text
            val request = SmlTransformRequest(text, "")
            // An error at the very end of the document is zero-width, so its start is pulled back
            // one character to give a visible range, e.g. 50..50 in a 50-character document
            // becomes 49..50.
            val highlightingRange = if (it.textRange.startOffset == doc.textLength) {
                TextRange(it.textRange.startOffset - 1, it.textRange.endOffset)
            } else {
                it.textRange
            }
            // A range marker follows later edits, so the context still points at the right text
            // when the fix is applied.
            val contextRange = doc.createRangeMarker(element.textRange)
            AnnotationInfo(element.project, highlightingRange, contextRange, request)
        }.toList()
    }

    override fun doAnnotate(collectedInfo: List<AnnotationInfo>?): List<SmlTransformAction>? {
        return collectedInfo?.mapNotNull { getTransformAction(it) }
    }

    override fun apply(
        file: PsiFile,
        annotationResult: List<SmlTransformAction>?,
        holder: AnnotationHolder
    ) {
        annotationResult?.forEach { action ->
            holder.newAnnotation(HighlightSeverity.ERROR, action.text).range(
                action.target).newFix(action).registerFix().create()
        }
    }
}
