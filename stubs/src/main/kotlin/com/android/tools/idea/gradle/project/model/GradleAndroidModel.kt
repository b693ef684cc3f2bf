// Stand-in for the host's model of an Android module's Gradle build: no sync runs here, so the selected variant is the default, debug.
package com.android.tools.idea.gradle.project.model

import org.jetbrains.android.facet.AndroidFacet

class GradleAndroidModel private constructor() {
  val selectedVariantName = "debug"

  companion object {
    @JvmStatic fun get(facet: AndroidFacet): GradleAndroidModel? = GradleAndroidModel()
  }
}
