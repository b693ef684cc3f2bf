// Stand-in for the host's adb screenshot provider: no adb here, so no device answers.
package com.android.tools.idea.ui.screenshot

import com.android.sdklib.deviceprovisioner.DeviceType
import com.intellij.openapi.project.Project
import java.awt.image.BufferedImage

class ShellCommandScreenshotProvider(
  project: Project,
  private val serialNumber: String,
  deviceType: DeviceType,
  deviceName: String,
  displayId: Int,
  displayInfo: String?,
) {
  fun captureScreenshot(): ScreenshotImage = error("No device with serial number $serialNumber is connected")
}

class ScreenshotImage(val image: BufferedImage)
