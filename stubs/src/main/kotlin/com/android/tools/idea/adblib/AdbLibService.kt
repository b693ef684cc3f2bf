// Stand-in for the host's adblib service: a project's adb session (see com.android.adblib's stand-in for its devices).
package com.android.tools.idea.adblib

import com.android.adblib.AdbSession
import com.intellij.openapi.project.Project

object AdbLibService {
  @JvmStatic fun getSession(project: Project) = AdbSession()
}
