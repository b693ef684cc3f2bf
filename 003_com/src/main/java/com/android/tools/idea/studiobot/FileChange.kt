package com.android.tools.idea.studiobot

import com.android.studio.ml.bot.agents.tools.Diff
import com.intellij.openapi.vfs.VirtualFile

/** A file an agent tool changed, with its [diff]; [isAutoApproved] when nobody was asked. */
data class FileChange(val virtualFile: VirtualFile, val diff: Diff, val isNewFile: Boolean = false, val isAutoApproved: Boolean)
