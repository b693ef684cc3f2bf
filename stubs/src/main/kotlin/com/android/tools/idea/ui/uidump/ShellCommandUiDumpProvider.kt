// Stand-in for the host's adb UI hierarchy dump: no adb here, so no device answers.
package com.android.tools.idea.ui.uidump

import com.intellij.openapi.project.Project

class ShellCommandUiDumpProvider {
  fun uiDump(project: Project, serialNumber: String): String = error("No device with serial number $serialNumber is connected")
}
