// Stand-in for the SDK's Android version: its API level as text.
package com.android.sdklib

class AndroidVersion(val apiString: String)
