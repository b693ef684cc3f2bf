/*
 * Exposes to the agent a tool that returns a library's release notes for a version range as a
 * Response. handle splits the coordinate, picks a fetcher for the library and passes a query to
 * the extractor. A missing fetcher, a null result or an exception while extracting each becomes an
 * error response.
 */
package com.android.studio.ml.gradle.updatedeps

import com.android.ide.common.gradle.Version
import com.android.studio.ml.releasenotes.MavenLibrary
import com.android.studio.ml.releasenotes.ReleaseNotesExtractorImpl
import com.android.studio.ml.releasenotes.ReleaseNotesQuery
import com.android.studio.ml.releasenotes.fetchers.ReleaseNotesFetcherFactory
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolDescription
import com.intellij.openapi.project.Project

/** [library] is `group:name`. */
data class ReleaseNotesArgs(val library: String, val fromVersion: String, val toVersion: String)

@ToolDescription(
  summary = "Reads the release notes of a library between two of its versions",
  instructions = "Give the library as group:name, the version the project had and the version it was updated to.",
  examples = []
)
class ReleaseNotesTool : Tool<ReleaseNotesArgs> {
  override val name = "release_notes"

  override fun getDisplayText(args: ReleaseNotesArgs) = "Release notes of ${args.library} ${args.toVersion}"

  override suspend fun handle(project: Project, args: ReleaseNotesArgs): Response {
    // For example, "androidx.core:core-ktx" gives group "androidx.core" and name "core-ktx";
    // without a colon, both halves are the whole string. Only fromVersion is parsed, while
    // toVersion goes into the query as text.
    val library = MavenLibrary(args.library.substringBefore(':'), args.library.substringAfter(':'), Version.parse(args.fromVersion))
    val fetcher = ReleaseNotesFetcherFactory.create(library) ?: return Response(error = "No release notes are known for ${args.library}")
    return try {
      // A null result from the extractor becomes an error naming toVersion, not an empty status.
      ReleaseNotesExtractorImpl(fetcher).getReleaseNotes(ReleaseNotesQuery(library, args.toVersion))?.let { Response(status = it) }
        ?: Response(error = "The release notes of ${args.library} do not mention version ${args.toVersion}")
    } catch (e: Exception) {
      Response(error = "The release notes of ${args.library} could not be read: ${e.message}")
    }
  }
}
