package com.android.studio.ml.aida

import aida.io.grpc.inprocess.InProcessChannelBuilder
import com.google.labs.aida.proto.AidaServiceGrpc
import com.google.labs.aida.proto.EventServiceGrpc
import com.google.labs.aida.proto.RetrieverServiceGrpc
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.util.registry.Registry

/**
 * The remote model service: one channel to the server that registry key [ADDRESS_KEY] names (an
 * in-process server on this machine), and its stubs, each call carrying the user's token.
 */
@Service
class AidaEndpoint : Disposable {
  private val channel = InProcessChannelBuilder.forName(Registry.stringValue(ADDRESS_KEY)).build()
  private val credentials = TokenCallCredentials()

  val blockingStub: AidaServiceGrpc.AidaServiceBlockingStub = AidaServiceGrpc.newBlockingStub(channel).withCallCredentials(credentials)
  val eventServiceStub: EventServiceGrpc.EventServiceBlockingStub = EventServiceGrpc.newBlockingStub(channel).withCallCredentials(credentials)
  val eventServiceAsyncStub: EventServiceGrpc.EventServiceStub = EventServiceGrpc.newStub(channel).withCallCredentials(credentials)
  val retrieverStub: RetrieverServiceGrpc.RetrieverServiceBlockingStub = RetrieverServiceGrpc.newBlockingStub(channel).withCallCredentials(credentials)

  override fun dispose() {
    channel.shutdownNow()
  }

  companion object {
    const val ADDRESS_KEY = "com.android.studio.ml.aida.endpoint"

    /** The sign-in scope that grants the service's use. */
    val AIDA_SCOPES = listOf("https://www.googleapis.com/auth/aida")

    fun getInstance(): AidaEndpoint = service()
  }
}
