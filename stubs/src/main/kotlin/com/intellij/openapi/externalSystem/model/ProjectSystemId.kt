// Stand-in for the host's external build system id.
package com.intellij.openapi.externalSystem.model

data class ProjectSystemId(val id: String)
