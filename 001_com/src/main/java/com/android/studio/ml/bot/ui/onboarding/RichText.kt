package com.android.studio.ml.bot.ui.onboarding

/** Marks text by the markup it holds. */
object RichText {
  @Retention(AnnotationRetention.SOURCE) annotation class Markdown

  @Retention(AnnotationRetention.SOURCE) annotation class Html
}
