/*
 * Lists input source kinds as lowercase constants, one per name.
 */
package com.android.studio.ml.device

public enum class Source {
  dpad,
  keyboard,
  mouse,
  touchpad,
  gamepad,
  touchnavigation,
  joystick,
  touchscreen,
  stylus,
  trackball,
}
