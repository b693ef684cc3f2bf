package com.android.studio.ml.vcs

import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.openapi.components.serviceNotFoundError
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.patch.BlobIndexUtil
import kotlinx.coroutines.CoroutineScope

/**
 * For "a1" and "b2" this returns "index a1..b2".
 */
internal fun getIndexHeader(beforeHash: String, afterHash: String): String {
  return "index ${beforeHash}..${afterHash}"
}

/**
 * Null content is not hashed; it maps to the not-committed hash constant.
 */
internal fun ByteArray?.getSha1() =
  if (this@getSha1 == null) BlobIndexUtil.NOT_COMMITTED_HASH
  else BlobIndexUtil.getSha1(this@getSha1)

internal fun notify(project: Project, content: String, notificationType: NotificationType) {
  // If the group is not registered, nothing is shown and no error is raised.
  NotificationGroup.findRegisteredGroup("StudioBot")
    ?.createNotification(content, notificationType)
    ?.notify(project)
}

/** Return the coroutine scope cancelled by the time the Project is disposed. */
internal fun Project.getSafeCoroutineScope(): CoroutineScope = getService(ProjectCoroutineScope::class.java)
  ?.scope ?: throw serviceNotFoundError(this, ProjectCoroutineScope::class.java)
