// Stand-in for adblib's connected device, its serial number, and a session's tracker of connected devices. No adb
// runs here: the devices connected are the serial numbers listed in `-Dsml.adb.devices=` (comma-separated), each
// online, with nothing running on it.
package com.android.adblib

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ConnectedDevice(internal val serial: String?)

val ConnectedDevice.serialNumber: String?
  get() = serial

val ConnectedDevice.isOnline: Boolean
  get() = true

class AdbSession

class ConnectedDevicesTracker {
  val connectedDevices: StateFlow<List<ConnectedDevice>> = MutableStateFlow(listedSerialNumbers().map(::ConnectedDevice))
}

val AdbSession.connectedDevicesTracker: ConnectedDevicesTracker
  get() = ConnectedDevicesTracker()

/** The serial numbers of `-Dsml.adb.devices=`. */
fun listedSerialNumbers(): List<String> = System.getProperty("sml.adb.devices").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
