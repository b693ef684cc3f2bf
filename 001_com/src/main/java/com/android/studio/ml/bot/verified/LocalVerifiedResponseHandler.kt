package com.android.studio.ml.bot.verified

import com.intellij.openapi.project.Project

/** The verified answers kept in the IDE for [project]'s queries; it keeps none, so the model's service alone sends verified answers. */
class LocalVerifiedResponseHandler(private val project: Project) : VerifiedResponseHandler {
  override suspend fun getReply(query: String): String? = null
}
