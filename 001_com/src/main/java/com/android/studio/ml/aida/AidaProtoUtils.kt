package com.android.studio.ml.aida

import aida.com.google.protobuf.MessageOrBuilder
import aida.com.google.protobuf.TextFormat
import aida.com.google.protobuf.util.Timestamps
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.SmlCodeCompletionRequest
import com.android.studio.ml.SmlCodeReportEvent
import com.android.studio.ml.SmlMetadata
import com.android.tools.idea.studiobot.Status
import com.android.tools.idea.studiobot.StatusRuntimeException
import com.google.labs.aida.proto.AIDAClient
import com.google.labs.aida.proto.CodeReportEvent
import com.google.labs.aida.proto.CompletionRequest
import com.google.labs.aida.proto.RegisterClientEventRequest
import com.google.labs.aida.proto.RequestMetadata
import com.google.labs.aida.proto.ResponseMetadata

/** Builds the remote model service's requests from the plug-in's types. */
object AidaProtoUtils {
  fun client(): AIDAClient = AIDAClient.ANDROID_STUDIO

  fun metadata(sessionId: String): RequestMetadata = RequestMetadata.newBuilder().setSessionId(sessionId).build()

  /** Context files are sent only where file context is on, each cut to [MAX_CHARS_PER_CONTEXT_FILE]. */
  fun completionRequest(request: SmlCodeCompletionRequest, sessionId: String): CompletionRequest =
    CompletionRequest.newBuilder()
      .setMetadata(metadata(sessionId))
      .setPrefix(request.prefix)
      .setSuffix(request.suffix)
      .setFilePath(request.filePath)
      .addAllContextFiles(if (request.fileContextEnabled) request.contextFiles.map { it.take(MAX_CHARS_PER_CONTEXT_FILE) } else emptyList())
      .build()

  /** An action taken on an answer or feedback on it, for the answer's trace; other events carry only the time. */
  fun registerChatEventRequest(event: ChatBotEvent): RegisterClientEventRequest =
    RegisterClientEventRequest.newBuilder().setClient(client()).setEventTime(Timestamps.fromMillis(System.currentTimeMillis())).apply {
      when (event) {
        is ChatBotEvent.ActionInvoked -> {
          traceId = event.metadata.traceId
          actionEventBuilder.setAction(event.action.name).setLanguage(event.language?.value.orEmpty())
        }
        is ChatBotEvent.UserFeedback -> {
          traceId = event.metadata.traceId
          feedbackEventBuilder.setRating(event.feedbackState.name).setIssueType(event.issueType?.name.orEmpty()).setComment(event.comment.orEmpty())
        }
        else -> {}
      }
    }.build()

  fun toAidaSource(source: SmlCodeReportEvent.Source): CodeReportEvent.DetailedCodeChanges.Source =
    CodeReportEvent.DetailedCodeChanges.Source.valueOf(source.name)

  fun textProto(message: MessageOrBuilder): String = TextFormat.printer().printToString(message)
}

/** The trace and experiments of an answer, as the service reports them. */
fun SmlMetadata(metadata: ResponseMetadata): SmlMetadata = SmlMetadata(metadata.traceId, metadata.experimentIdsList)

internal fun aida.io.grpc.StatusRuntimeException.toRpcStatusRuntimeException(): StatusRuntimeException =
  StatusRuntimeException(Status(Status.Code.valueOf(status.code.name), status.description))
