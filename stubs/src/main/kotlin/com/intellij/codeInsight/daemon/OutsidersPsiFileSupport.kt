// Stand-in for the host's marking of files shown outside the project, which code insight leaves alone.
package com.intellij.codeInsight.daemon

import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile

object OutsidersPsiFileSupport {
  private val OUTSIDER = Key.create<Boolean>("outsider.file")

  @JvmStatic fun markFile(file: VirtualFile) = file.putUserData(OUTSIDER, true)

  @JvmStatic fun isOutsiderFile(file: VirtualFile?) = file?.getUserData(OUTSIDER) == true
}
