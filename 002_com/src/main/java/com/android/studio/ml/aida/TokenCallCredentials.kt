/*
 * Adds an OAuth bearer authorization header to each gRPC call made with these credentials. The
 * work runs on the executor that gRPC supplies. A failed tier check, a missing token or any other
 * throwable becomes an UNAUTHENTICATED failure through the applier, so the call fails instead of
 * an exception escaping.
 */
package com.android.studio.ml.aida

import aida.io.grpc.CallCredentials
import aida.io.grpc.Metadata
import aida.io.grpc.Status

import com.android.studio.ml.ActiveProductVariantProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ProductVariant
import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.openapi.diagnostic.Logger

import java.util.concurrent.Executor

/**
 * gRPC call credentials for Aida.
 *
 * Attaches the current user's OAuth token as a bearer authorization header to each call.
 */
class TokenCallCredentials : CallCredentials() {
  private val authHeader: Metadata.Key<String> =
    Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER)

  override fun applyRequestMetadata(
    requestInfo: RequestInfo,
    executor: Executor,
    applier: MetadataApplier,
  ) {
    // Every path inside ends in exactly one call, either applier.apply or applier.fail, which lets
    // gRPC continue or end the call.
    executor.execute {
      try {
        val productVariant = ActiveProductVariantProvider.getInstance().currentVariant.value
        // The tier check runs only when the flag is on; with the flag off, any variant passes.
        if (StudioBotFlags.verifyUserTierInAidaRpcs && productVariant != ProductVariant.Free) {
          // AidaEndpoint is restricted to the Free tier.
          val message = "Only Free users can use AidaEndpoint (current: $productVariant, method: ${requestInfo.methodDescriptor.bareMethodName})"
          Logger.getInstance(TokenCallCredentials::class.java).error(message)
          // Thrown only so the catch below turns it into an UNAUTHENTICATED status.
          throw IllegalStateException(message)
        }
        // A null token throws IllegalStateException, which also ends as UNAUTHENTICATED.
        val token = checkNotNull(Authenticator.current().oauthToken) {"Authenticator does not have OAuth token"}

        val returnMetadata = Metadata().apply {
          put(authHeader, "Bearer $token")
        }
        applier.apply(returnMetadata)
      } catch (t: Throwable) {
        applier.fail(Status.UNAUTHENTICATED.withCause(t))
      }
    }
  }

  override fun thisUsesUnstableApi() {}
}
