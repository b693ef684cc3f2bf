// Stand-in for the device provisioner library: devices, the templates they can be made from, and their properties.
package com.android.sdklib.deviceprovisioner

import com.android.adblib.ConnectedDevice
import com.android.sdklib.AndroidVersion
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class DeviceProvisioner(
  val devices: StateFlow<List<DeviceHandle>> = MutableStateFlow(emptyList()),
  val templates: StateFlow<List<DeviceTemplate>> = MutableStateFlow(emptyList()),
)

interface DeviceHandle {
  val id: String
  val state: DeviceState
  val sourceTemplate: DeviceTemplate?
}

interface DeviceTemplate {
  val id: String
  val properties: DeviceProperties
}

/** A device's properties and, while it is connected through adb, its connection. */
class DeviceState(val properties: DeviceProperties, val connectedDevice: ConnectedDevice?)

class DeviceProperties(
  val title: String,
  val deviceType: DeviceType?,
  val androidVersion: AndroidVersion?,
  val isVirtual: Boolean,
  val isRemote: Boolean,
)

enum class DeviceType { HANDHELD }
