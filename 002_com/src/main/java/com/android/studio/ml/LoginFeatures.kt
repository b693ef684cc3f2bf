package com.android.studio.ml

import com.google.gct.login2.LoginFeature

/** A login feature whose sign-in authorizes Gemini. */
abstract class GeminiLoginFeature : LoginFeature()

/** Gemini's login feature, registered with the IDE's Google login. */
class StudioBotLoginFeature : GeminiLoginFeature() {
  override val key = "Gemini"
}
