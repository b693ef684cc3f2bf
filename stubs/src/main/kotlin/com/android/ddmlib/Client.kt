// Stand-in for a debuggable app process on a device. No device is connected here.
package com.android.ddmlib

interface Client
