// Stand-in for the cloud tools' Cloud project type.
package com.google.cloud.tools.intellij.project

/** A Cloud project of the account [googleUsername]. */
data class CloudProject(val projectName: String, val projectId: String, val number: Long?, val googleUsername: String)
