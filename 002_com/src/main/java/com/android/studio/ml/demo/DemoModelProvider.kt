package com.android.studio.ml.demo

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.NullCompletionModel
import com.android.studio.ml.aida.AidaModelProvider
import com.android.studio.ml.bot.action.internal.SelectModelAction
import com.android.tools.idea.studiobot.Model
import com.intellij.openapi.project.Project

class DemoModelProvider : ModelProvider {
  override val id: String = "com.android.studio.ml.DemoModel"

  private val backend: ModelProvider = AidaModelProvider()
  /**
   * Resolved from backendId on every access, so it follows later changes to it.
   */
  internal val modelProvider: ModelProvider
    get() = SelectModelAction.findModelProviderById(backendId) ?: backend

  /**
   * Generation always uses the own backend's model, while the availability checks below follow
   * modelProvider.
   */
  override val model: Model = DemoModel(backend.model)

  override val completionModel = NullCompletionModel

  /** Demo mode runs behind the sign-in and onboarding of the provider whose availability it reports. */
  override fun createOnboardingProvider(project: Project) = modelProvider.createOnboardingProvider(project)

  /** The backend's refusals reach the user as its own errors. */
  override val errorHandler get() = backend.errorHandler

  override val state: ModelProvider.State get() = modelProvider.state

  override fun isEnabled(): Boolean = modelProvider.isEnabled()

  override fun isGeoLocked(): Boolean = modelProvider.isGeoLocked()

  companion object {
    // Must stay above backendId, whose initializer reads INSTANCE. If the two were swapped,
    // INSTANCE would still be null there.
    val INSTANCE = DemoModelProvider()

    // Id of the provider whose availability is reported, falling back to the own backend.
    var backendId: String = INSTANCE.backend.id
  }
}
