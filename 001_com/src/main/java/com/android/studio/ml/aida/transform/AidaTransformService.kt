package com.android.studio.ml.aida.transform

import com.android.studio.ml.NotImplementedTransformService
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformResult
import com.android.studio.ml.TransformService
import com.android.studio.ml.TransformSessionReport
import com.android.studio.ml.aida.AidaEndpoint
import com.android.studio.ml.aida.AidaProtoUtils
import com.android.studio.ml.aida.GENERATE_DEADLINE
import com.android.studio.ml.metrics.SessionIdProvider
import com.google.labs.aida.proto.TransformCodeRequest
import com.intellij.openapi.project.Project
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Custom transforms by the remote model service: the instruction and the code (the selection, or
 * the lines around the caret) go as one request; the answer is the new code. It offers none of
 * the optional [TransformService.Feature]s and integrates no code blocks.
 */
class AidaTransformService : TransformService by NotImplementedTransformService {
  override suspend fun transform(request: TransformRequest, project: Project): Result<TransformResult> =
    if (request is TransformRequest.Custom) send(request.query, request.fileContext.getSelection())
    else Result.failure(UnsupportedOperationException("$request"))

  override suspend fun refine(query: String, previousResult: TransformResult) = send(query, previousResult.code)

  override suspend fun regenerate(previousResult: TransformResult) = send(previousResult.query, previousResult.input)

  /** Sessions are not reported to the service. */
  override fun reportSession(transformSessionReport: TransformSessionReport) {}

  private suspend fun send(query: String, code: String): Result<TransformResult> = withContext(Dispatchers.IO) {
    runCatching {
      val request = TransformCodeRequest.newBuilder().setMetadata(AidaProtoUtils.metadata(SessionIdProvider.sessionId)).setQuery(query).setCode(code).build()
      val response = AidaEndpoint.getInstance().blockingStub.withDeadlineAfter(GENERATE_DEADLINE.inWholeMilliseconds, TimeUnit.MILLISECONDS).transformCode(request)
      TransformResult(query, code, response.code)
    }
  }
}
