package com.android.studio.ml.releasenotes.fetchers

import com.android.studio.ml.releasenotes.MavenLibrary
import java.net.URI
import java.net.URL
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** Reads the page of release notes at [pageUrl]. */
class ReleaseNotesFetcher(val pageUrl: URL) {
  fun fetch(): String =
    HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
      .send(HttpRequest.newBuilder(pageUrl.toURI()).GET().build(), HttpResponse.BodyHandlers.ofString()).body()
}

object ReleaseNotesFetcherFactory {
  /** The fetcher of the library's release notes: AndroidX groups publish theirs on one page a group; other libraries have none known. */
  fun create(library: MavenLibrary): ReleaseNotesFetcher? {
    if (!library.groupId.startsWith("androidx.")) return null
    return ReleaseNotesFetcher(URI("https://developer.android.com/jetpack/androidx/releases/" + library.groupId.removePrefix("androidx.").replace('.', '-')).toURL())
  }
}
