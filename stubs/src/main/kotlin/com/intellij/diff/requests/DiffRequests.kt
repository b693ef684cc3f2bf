// Stand-in for the host's diff requests: what a diff window shows, with the user data its viewer reads.
package com.intellij.diff.requests

import com.intellij.diff.contents.DiffContent
import com.intellij.openapi.util.UserDataHolderBase

abstract class DiffRequest : UserDataHolderBase() {
  abstract val title: String?
}

class SimpleDiffRequest(override val title: String?, content1: DiffContent, content2: DiffContent, title1: String?, title2: String?) : DiffRequest() {
  val contents = listOf(content1, content2)
  val contentTitles = listOf(title1, title2)
}
