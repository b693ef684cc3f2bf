// Stand-in for the host's Gradle facet and its type id.
package com.android.tools.idea.gradle.project.facet.gradle

import com.intellij.facet.Facet
import com.intellij.facet.FacetTypeId
import com.intellij.openapi.module.Module

class GradleFacet(module: Module) : Facet(module) {
  companion object {
    private val TYPE_ID = FacetTypeId<GradleFacet>("gradle")

    @JvmStatic fun getFacetTypeId() = TYPE_ID
  }
}
