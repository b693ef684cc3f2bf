package com.android.studio.ml.backends.settings

fun getUrlWithScheme(url: String):String{
  val schemeFromUrl = url.substringBefore("://", "https")
  val modifiedParts = url.substringAfter("://")
  return "$schemeFromUrl://$modifiedParts"
}
