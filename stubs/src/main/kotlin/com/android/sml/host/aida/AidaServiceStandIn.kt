// Stand-in for the remote model service: an in-process gRPC server that answers from the request alone.
package com.android.sml.host.aida

import aida.io.grpc.Status
import aida.io.grpc.inprocess.InProcessServerBuilder
import aida.io.grpc.stub.StreamObserver
import com.google.labs.aida.proto.AIDAInferenceLanguage
import com.google.labs.aida.proto.AidaServiceGrpc
import com.google.labs.aida.proto.CodeChunk
import com.google.labs.aida.proto.CompletionRequest
import com.google.labs.aida.proto.CompletionResponse
import com.google.labs.aida.proto.ConversationMessage.Role
import com.google.labs.aida.proto.DoConversationRequest
import com.google.labs.aida.proto.DoConversationResponse
import com.google.labs.aida.proto.EventServiceGrpc
import com.google.labs.aida.proto.FunctionCall
import com.google.labs.aida.proto.RegisterClientEventRequest
import com.google.labs.aida.proto.RegisterClientEventResponse
import com.google.labs.aida.proto.ResponseMetadata
import com.google.labs.aida.proto.TextChunk
import com.google.labs.aida.proto.TransformCodeRequest
import com.google.labs.aida.proto.TransformCodeResponse
import java.util.concurrent.atomic.AtomicLong

/**
 * Serves the remote model service in-process under [name], the one the plug-in's endpoint setting
 * names. A chat answer repeats the last user message less its fenced code blocks (so the first block
 * of an answer is the changed code, not the user's own), then gives the prompt (the text of every
 * message, less the fence lines it holds, which would close the block) in a fenced code block with
 * one comment line added, the answer traced by an id of its own; where the request offers functions
 * and its last message, the user's, reads `/<function name> {json args}`, the answer is that call.
 * A completion or a transform is answered by the same rule, with the code block's content alone:
 * the prefix, or the code to transform, with the comment line added. Where the user's message asks for the next edit,
 * holding an edit history (a `-` line and the `+` line after it in a `@@` hunk) and the file in one fenced block, the
 * code block is that file with the word the last edit changed changed likewise wherever else it stands. Client events are logged and
 * dropped; fact retrieval is not served. Each chat answer carries a trace id of its own. While [geolocked], every model request is refused with
 * PERMISSION_DENIED, as from a blocked region.
 */
class AidaServiceStandIn(name: String) : AutoCloseable {
  @Volatile var geolocked = false

  private val server = InProcessServerBuilder.forName(name).directExecutor().addService(Models()).addService(Events()).build().start()

  override fun close() {
    server.shutdownNow()
  }

  private val traceIds = AtomicLong()

  companion object {
    /** [text] less its fenced code blocks, fences included (an unclosed block runs to the end). */
    fun withoutFencedBlocks(text: String) = text.replace(Regex("^[ \\t]*```.*?(^[ \\t]*```[^\\n]*\\n?|\\z)", setOf(RegexOption.MULTILINE, RegexOption.DOT_MATCHES_ALL)), "")
  }

  private fun code(prompt: String) = "// Answered from the request alone\n$prompt"

  private fun <T> StreamObserver<T>.answer(vararg replies: T) {
    if (geolocked) return onError(Status.PERMISSION_DENIED.withDescription("not served in this region").asRuntimeException())
    replies.forEach(::onNext)
    onCompleted()
  }

  /**
   * Where [user] holds an edit history (a `-` line followed by a `+` line in a `@@` hunk) and one fenced code block,
   * that code with the word the last such pair changed changed likewise everywhere; else null.
   */
  private fun nextEdit(user: String): String? {
    val code = Regex("```[^\n]*\n(.*?)\n```", RegexOption.DOT_MATCHES_ALL).findAll(user).singleOrNull()?.groupValues?.get(1) ?: return null
    val lines = user.substringBefore("```").lines()
    val at = lines.indices.lastOrNull { it > 0 && lines[it].startsWith("+") && lines[it - 1].startsWith("-") && !lines[it].startsWith("+++") } ?: return null
    val (old, new) = lines[at - 1].substring(1) to lines[at].substring(1)
    val word = { c: Char -> c.isLetterOrDigit() || c == '_' }
    var start = old.commonPrefixWith(new).length
    val suffix = old.substring(start).commonSuffixWith(new.substring(start)).length
    while (start > 0 && word(old[start - 1])) start--
    var oldEnd = old.length - suffix
    var newEnd = new.length - suffix
    while (oldEnd < old.length && word(old[oldEnd])) { oldEnd++; newEnd++ }
    val (from, to) = old.substring(start, oldEnd) to new.substring(start, newEnd)
    if (from.isEmpty() || !from.all(word) || !to.all(word)) return code
    return code.replace(Regex("\\b${Regex.escape(from)}\\b"), to)
  }

  private inner class Models : AidaServiceGrpc.AidaServiceImplBase() {
    override fun doConversation(request: DoConversationRequest, out: StreamObserver<DoConversationResponse>) {
      val messages = request.messagesList
      val user = messages.lastOrNull { it.role == Role.USER }?.text.orEmpty()
      val call = Regex("""/(\S+)\s*(\{.*})?\s*""", RegexOption.DOT_MATCHES_ALL).matchEntire(user.trim())?.groupValues
        ?.takeIf { named -> messages.last().role == Role.USER && request.functionsList.any { it.name == named[1] } }
      if (call != null) return out.answer(DoConversationResponse.newBuilder().setFunctionCall(FunctionCall.newBuilder().setName(call[1]).setArgs(call[2].ifEmpty { "{}" })).build())
      val block = CodeChunk.newBuilder().setCode(nextEdit(user) ?: code(messages.joinToString("\n") { it.text }.lines().filterNot { it.trimStart().startsWith("```") }.joinToString("\n"))).setInferenceLanguage(AIDAInferenceLanguage.KOTLIN)
      val traced = ResponseMetadata.newBuilder().setTraceId(traceIds.incrementAndGet())
      out.answer(DoConversationResponse.newBuilder().setMetadata(traced).setTextChunk(TextChunk.newBuilder().setText(withoutFencedBlocks(user))).build(), DoConversationResponse.newBuilder().setCodeChunk(block).build())
    }

    override fun completeCode(request: CompletionRequest, out: StreamObserver<CompletionResponse>) =
      out.answer(CompletionResponse.newBuilder().addCompletions(code(request.prefix)).build())

    override fun transformCode(request: TransformCodeRequest, out: StreamObserver<TransformCodeResponse>) =
      out.answer(TransformCodeResponse.newBuilder().setCode(code(request.code)).build())
  }

  private class Events : EventServiceGrpc.EventServiceImplBase() {
    override fun registerClientEvent(request: RegisterClientEventRequest, out: StreamObserver<RegisterClientEventResponse>) {
      com.android.sml.host.log("aida: client event ${request.toString().replace(Regex("\\s+"), " ").trim()}")
      out.onNext(RegisterClientEventResponse.getDefaultInstance())
      out.onCompleted()
    }
  }
}
