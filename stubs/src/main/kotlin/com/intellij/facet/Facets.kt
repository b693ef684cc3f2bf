// Stand-in for the host's facets: no module here has any, so a project's facets of a type are none.
package com.intellij.facet

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

open class Facet(val module: Module)

class FacetTypeId<F : Facet>(val id: String)

class ProjectFacetManager private constructor() {
  fun <F : Facet> getFacets(typeId: FacetTypeId<F>): List<F> = emptyList()

  companion object {
    @JvmStatic fun getInstance(project: Project) = ProjectFacetManager()
  }
}
