// Stand-in for the SDK's constants.
package com.android

object SdkConstants {
  const val PRIMARY_DISPLAY_ID = 0
}
