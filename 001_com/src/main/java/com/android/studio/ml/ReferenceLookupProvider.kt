package com.android.studio.ml

import com.intellij.openapi.project.Project

/** Finds what a query can refer to (files, tools) by the start of its name. */
interface ReferenceLookupProvider {
  /** At most [maxReferences] references whose name holds [prefix] and that pass [filter]. */
  suspend fun getReferencesByPrefix(
    prefix: String,
    project: Project,
    filter: (QueryReference) -> Boolean,
    maxReferences: Int,
  ): List<QueryReference>
}
