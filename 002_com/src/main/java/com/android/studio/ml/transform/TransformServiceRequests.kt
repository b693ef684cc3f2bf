package com.android.studio.ml.transform

import com.android.studio.ml.FileContext
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.SmlTransformRequest
import com.android.studio.ml.SmlTransformResponse
import com.android.studio.ml.SmlTransformSample
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformService
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

/**
 * [request] sent to this service as a custom transform of its context, selected where it stands in [file], with its error
 * as the query; the answer is the response's one suggestion. A failed transform throws.
 */
fun TransformService.transformContext(request: SmlTransformRequest, file: VirtualFile, project: Project): SmlTransformResponse {
  val start = runReadAction { FileDocumentManager.getInstance().getDocument(file)?.text?.indexOf(request.context) }?.takeIf { it >= 0 } ?: 0
  val selection = FileContext.CaretInfo(start, TextRange(start, start + request.context.length))
  val result = runBlockingCancellable { transform(TransformRequest.Custom(request.error, FileContext(file, listOf(selection))), project) }.getOrThrow()
  return SmlTransformResponse(SmlMetadata.NONE, listOf(SmlTransformSample(SmlMetadata.NONE, result.code, 0, 1f)))
}
