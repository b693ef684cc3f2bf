package com.android.studio.ml.device

import com.android.adblib.serialNumber
import com.android.sdklib.deviceprovisioner.DeviceHandle
import com.android.sdklib.deviceprovisioner.DeviceProperties
import com.android.sdklib.deviceprovisioner.DeviceTemplate
import com.android.sdklib.deviceprovisioner.DeviceType
import com.android.tools.idea.deviceprovisioner.DeviceProvisionerService
import com.google.aiplugin.agents.Response
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** The project's devices that are running now. */
fun Project.currentRunningDevices(): List<DeviceHandle> =
  service<DeviceProvisionerService>().deviceProvisioner.devices.value.filter(::isUsable)

/** Runs [block] on the one running device; with none or several, says so instead. */
suspend fun List<DeviceHandle>.withExactlyOneDevice(block: suspend (DeviceHandle) -> Response): Response =
  when (size) {
    0 -> Response(error = "No device is running. Start one and retry.")
    1 -> block(single())
    else -> Response(error = "More than one device is running (${joinToString { it.state.properties.title }}). Keep one running and retry.")
  }

/** A device can be used while it is connected. */
fun isUsable(device: DeviceHandle) = device.state.connectedDevice != null

fun toListDevicesOutput(device: DeviceHandle) =
  device.state.properties.output(device.id, device.state.connectedDevice?.serialNumber, "Connected")

/** A template is a device that can be made available. */
fun toListDevicesOutput(template: DeviceTemplate) = template.properties.output(template.id, null, "Available")

private fun DeviceProperties.output(id: String, adbSerialNumber: String?, status: String) =
  ListDevicesOutput(id, title, adbSerialNumber, androidVersion?.apiString ?: "unknown",
    (deviceType ?: DeviceType.HANDHELD).name, status, isVirtual, isRemote)
