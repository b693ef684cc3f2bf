// Stand-in for ddmlib's device: its serial number.
package com.android.ddmlib

class IDevice(val serialNumber: String)
