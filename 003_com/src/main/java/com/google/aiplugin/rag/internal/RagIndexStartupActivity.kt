package com.google.aiplugin.rag.internal

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

/** Creates the code index's indexer once a project opens, which has the crawler index the project's files for code search. */
class RagIndexStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    RagIndexer.getInstance()
  }
}
