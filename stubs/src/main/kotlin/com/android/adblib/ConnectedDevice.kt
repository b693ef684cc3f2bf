// Stand-in for adblib's connected device and its serial number.
package com.android.adblib

class ConnectedDevice(internal val serial: String?)

val ConnectedDevice.serialNumber: String?
  get() = serial
