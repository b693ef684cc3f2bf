package com.android.studio.ml

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.registry.Registry
import kotlinx.coroutines.flow.Flow
import org.jetbrains.annotations.ApiStatus

interface SmlModel {

  val id: String

  fun isEnabled(): Boolean

  fun isGeoLocked(): Boolean = false

  /**
   * A geo-locked model is not ready, even when it is enabled.
   */
  fun isReadyForUse(): Boolean = isEnabled() && !isGeoLocked()

  suspend fun complete(req: SmlCodeCompletionRequest): SmlCodeCompletionResponse

  fun getCompletionEventListener(): SmlCodeCompletionEventListener? = null

  /**
   * When implementing in Java, create a smaller interface using the normal
   * Future<T> or Observable<T> API instead.
   */
  @ApiStatus.Experimental
  suspend fun generateCode(req: SmlGenerationRequest): SmlGenerationResponse {
    // Not all models will implement this.
    return EmptyGenerationResponse
  }

  /**
   * When implementing in Java, override JavaSmlModelAdapter instead, which handles
   * all the flow<->list conversion.
   */
  fun converse(request: SmlConversation.Request): Flow<SmlConversation.ResponseChunk>

  /**
   * When implementing in Java, create a smaller interface using the normal
   * Future<T> or Observable<T> API instead.
   */
  fun transform(req: SmlTransformRequest): SmlTransformResponse

  /**
   * By default, feedback is dropped.
   */
  fun sendFeedback(feedback: ChatBotEvent.UserFeedback) {

  }

  // If there's a more ideal display name, override this.
  fun displayName(): String {
    // For example, "com.example.ChatModel" becomes "Chat". An id with no dots is used whole, minus
    // any "Model" suffix.
    return id.substringAfterLast('.').removeSuffix("Model")
  }

  fun getWelcomeTextHtmlOverride(): String? {
    return null
  }

  fun getPrivacyPolicyHtmlOverride(): String? {
    return null
  }

  companion object {

    val EP_NAME = ExtensionPointName.create<SmlModel>("com.android.sml.model")

    private const val ACTIVE_MODEL_REGISTRY_KEY = "com.android.studio.ml.activeModel"

    fun activeModel(): SmlModel {
      val activeModelId = Registry.stringValue(ACTIVE_MODEL_REGISTRY_KEY)
      // Falls back to the first registered model when the stored id matches none. first() throws
      // if no model is registered.
      return EP_NAME.extensionList
               .firstOrNull { it.id == activeModelId } ?: EP_NAME.extensionList.first()
    }

    internal fun setActiveModel(model: SmlModel) {
      val modelRegistry = Registry.get(ACTIVE_MODEL_REGISTRY_KEY)
      // Stores only the id, and activeModel resolves it again on every call.
      modelRegistry.setValue(model.id)
    }

    fun getActiveModelName(): String {
      return activeModel().displayName()
    }
  }
}

/**
 * This is the shared result for models that do not override generateCode.
 */
val EmptyGenerationResponse = SmlGenerationResponse(SmlMetadata(), emptyList())
