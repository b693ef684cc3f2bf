/*
 * Fetches Android documentation facts from the AIDA retrieval service for a prompt, blocking until
 * the reply arrives or a deadline passes.
 */
package com.android.studio.ml.aida

import com.google.labs.aida.proto.Fact
import com.google.labs.aida.proto.RetrievalCorpusId
import com.google.labs.aida.proto.RetrieveFactsRequest
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

private val RAG_TIMEOUT = 3.seconds
/**
 * Longer prompts are cut before sending, so a 12,000-character prompt sends only its first 9,900
 * characters.
 */
private const val RETRIEVE_MAX_REQUEST_SIZE = 9900

class AidaRetrievalService {
  private var ragTimeout: Duration = RAG_TIMEOUT

  private val logger = Logger.getInstance(AidaRetrievalService::class.java)

  fun fetchFactsForPrompt(prompt: String): List<Fact> {
    val req = RetrieveFactsRequest.newBuilder()
      .setClient(AidaProtoUtils.client())
      .setCorpusId(RetrievalCorpusId.ANDROID_DOCUMENTATION)
      // limit prompt length
      .setQuery(prompt.take(RETRIEVE_MAX_REQUEST_SIZE))
    // runCatching turns any failure, including a missed three-second deadline, into an empty list,
    // so callers cannot tell a failed lookup from one that found no facts.
    val result =
      runCatching {
        AidaEndpoint.getInstance().retrieverStub
          .withDeadlineAfter(ragTimeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
          .retrieveFacts(req.build())
      }

    return result.fold({ it.factsList }, {
      logger.warn("Unable to fetch facts for prompt:\n\n$prompt")
      emptyList<Fact>()
    })
  }
}
