package com.android.studio.ml.transform

import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlTransformRequest
import com.android.studio.ml.SmlTransformResponse
import com.android.studio.ml.SmlTransformSample
import com.android.studio.ml.TransformEvent
import com.google.common.base.Stopwatch
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import java.time.Duration
import java.util.Comparator
import java.util.function.Predicate
import java.util.stream.Stream
import org.jetbrains.kotlin.idea.KotlinLanguage
import org.jetbrains.kotlin.resolve.AnalyzingUtils

/**
 * Transformation requests handler.
 *
 * Responsible for handling calls to the AI service for transformations.
 * A transformation of a code-chunk is a request to the AI model to suggest better code implementation,
 * such as removing syntax errors.
 *
 * @param file The virtual file of the users code
 * @param project The IntelliJ project where the code resides.
 */
class TransformRequestsHandler(val file: VirtualFile, val project: Project) {
  /**
   * This function is called when code-chunks are sent for transformation.
   * It logs various metrics for performance measurement and sends the request for transformation to models with the SmlTransformRequest.
   *
   * @param request The transformation request.
   * @return SmlTransformResponse: the response object containing suggestions for code fixes.
   */
  private fun requestFixes(request: SmlTransformRequest): SmlTransformResponse {
    // The timer starts before the request metric is logged, so the reported latency includes that
    // logging.
    val latencyStopWatch = Stopwatch.createStarted()
    logRequestMetric(file, project, request)

    // If transform throws, the request metric has already been logged but no response metric is.
    val response = ModelProvider.activeModelProvider().transformService.transformContext(request, file, project)
    val latency = latencyStopWatch.elapsed()

    logResponseMetric(response, latency)
    return response
  }

  /**
   * Returns null when there are no suggestions or every one has a syntax error. Unescaping has to
   * happen before the syntax check, or a literal backslash-n would count as a parse error. Among
   * equal scores, Stream.max keeps the earliest suggestion.
   */
  fun getBestFix(response: SmlTransformResponse): SmlTransformSample? {
    // Unescape new line characters that have been escaped by the model
    val fixes: Stream<SmlTransformSample> = response.suggestions.stream().map { f: SmlTransformSample -> SmlTransformSample(f.metaData, f.suggestedCode.replace("\\n", "\n"), f.index, f.score) }

    // Filter out fixes with errors (currently only syntax errors are checked)
    val suggestions: Stream<SmlTransformSample> = fixes.filter(Predicate<SmlTransformSample> { fix: SmlTransformSample -> runReadAction<Boolean> { isFixWithoutSyntaxError(fix) } })

    // Find the suggestion that has the highest confidence score
    return suggestions.max(Comparator.comparing(SmlTransformSample::score)).orElse(null)
  }

  private fun isFixWithoutSyntaxError(fix: SmlTransformSample): Boolean {
    // The suggestion is parsed as a standalone Kotlin file, not inside the user's file, so only
    // its own syntax is checked. It must run under a read action, which getBestFix provides.
    val psiFile: PsiFile = PsiFileFactory.getInstance(project).createFileFromText(KotlinLanguage.INSTANCE, fix.suggestedCode)

    return AnalyzingUtils.getSyntaxErrorRanges(psiFile).isEmpty()
  }

  fun requestTransform(request: SmlTransformRequest): SmlTransformSample? {
    val response = requestFixes(request)
    return getBestFix(response)
  }

  private fun logRequestMetric(file: VirtualFile, project: Project, request: SmlTransformRequest) {
    val data = TransformEvent.Request(file, project, request.context.length)
    MetricsReporter.instance.logTransformEvent(data)
  }

  private fun logResponseMetric(response: SmlTransformResponse, latency: Duration) {
    // The count is taken before any syntax filtering.
    val data = TransformEvent.SuccessResponse(response.metaData, latency, response.suggestions.size)
    MetricsReporter.instance.logTransformEvent(data)
  }
}
