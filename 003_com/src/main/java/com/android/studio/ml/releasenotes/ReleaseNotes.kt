package com.android.studio.ml.releasenotes

import com.android.ide.common.gradle.Version
import com.android.studio.ml.releasenotes.fetchers.ReleaseNotesFetcher
import java.net.URL

/** A library of a Maven repository at [version]. */
data class MavenLibrary(val groupId: String, val artifactId: String, val version: Version)

/** The release notes of [library] from its version up to [toVersion]. */
data class ReleaseNotesQuery(val library: MavenLibrary, val toVersion: String)

/** Finds a query's release notes in the page its [fetcher] reads. */
class ReleaseNotesExtractorImpl(private val fetcher: ReleaseNotesFetcher) {
  /** The page's part for the query's newer version. */
  fun getReleaseNotesUrl(query: ReleaseNotesQuery): URL = URL("${fetcher.pageUrl}#${query.toVersion}")

  /** The page's text from the newer version's heading down to the older one's, or null when the page names no such version. */
  fun getReleaseNotes(query: ReleaseNotesQuery): String? {
    val text = fetcher.fetch().replace(Regex("(?s)<(script|style).*?</\\1>"), "").replace(Regex("<[^>]+>"), " ").replace(Regex("[ \\t]+"), " ")
    // A version's heading, not the start of a longer version such as 1.2.10 or 1.2-beta for 1.2.
    fun heading(version: String) = Regex("Version ${Regex.escape(version)}(?![\\w-]|\\.\\w)")
    val start = heading(query.toVersion).find(text)?.range?.first ?: return null
    val end = heading("${query.library.version}").find(text, start + 1)?.range?.first ?: text.length
    return text.substring(start, end).lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")
  }
}
