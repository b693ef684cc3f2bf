package icons

/** The plug-in's icons as resource paths, for Compose. */
object SmlIconsCompose {
  const val arrowRight = "/icons/arrow-right.svg"
  const val send = "/icons/send.svg"
  const val like = "/icons/like.svg"
  const val dislike = "/icons/dislike.svg"
}
