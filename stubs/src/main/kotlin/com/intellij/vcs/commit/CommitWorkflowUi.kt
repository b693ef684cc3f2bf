// Stand-in for the host's commit dialog: the changes chosen for the commit and its message field.
package com.intellij.vcs.commit

import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.changes.Change

interface CommitMessageUi {
  var text: String
}

interface CommitWorkflowUi {
  val commitMessageUi: CommitMessageUi
  val includedChanges: List<Change>
  val includedUnversionedFiles: List<FilePath>
}
