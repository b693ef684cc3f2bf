package com.android.studio.ml.device

/** The commands of `adb shell input`; as in [Source], each constant's name is the command. */
enum class Command {
  text,
  keyevent,
  tap,
  swipe,
  draganddrop,
  press,
  roll,
  motionevent,
}
