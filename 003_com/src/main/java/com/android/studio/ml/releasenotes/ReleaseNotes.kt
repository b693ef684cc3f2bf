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
    val start = Regex("Version ${Regex.escape(query.toVersion)}(?![\\w-]|\\.\\w)").find(text)?.range?.first ?: return null
    val end = Regex("Version ${Regex.escape("${query.library.version}")}(?![\\w-]|\\.\\w)").find(text, start + 1)?.range?.first ?: text.length
    return text.substring(start, end).lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")
  }
}
