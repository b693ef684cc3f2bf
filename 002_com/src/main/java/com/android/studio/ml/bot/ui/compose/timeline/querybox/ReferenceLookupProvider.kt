/*
 * Extension point through which providers supply references that match a typed prefix, with each
 * call capped at ten results unless the caller passes another maximum.
 */
package com.android.studio.ml.bot.ui.compose.timeline.querybox

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

const val MAX_REFERENCES_TO_RETURN = 10

interface ReferenceLookupProvider {
  companion object {
    /**
     * Implementations registered under this ID are listed through EP_NAME.
     */
    val EP_NAME: ExtensionPointName<ReferenceLookupProvider> =
      ExtensionPointName.create<ReferenceLookupProvider>("com.android.sml.referenceLookupProvider")
  }

  suspend fun getReferencesByPrefix(
    prefix: String,
    project: Project,
    maxReferences: Int = MAX_REFERENCES_TO_RETURN,
  ): List<QueryReference>
}
