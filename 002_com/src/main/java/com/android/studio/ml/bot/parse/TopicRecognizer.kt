package com.android.studio.ml.bot.parse

import com.android.studio.ml.SmlConversation

typealias Topic = SmlConversation.Topic

/** Finds the topics a text speaks of: its Markdown links to web pages, each its title and address. */
object TopicRecognizer {
  private val link = Regex("""\[([^\]\n]+)]\((https?://[^)\s]+)\)""")

  fun find(text: String): List<Topic> = link.findAll(text).map { Topic(it.groupValues[1], it.groupValues[2]) }.distinct().toList()
}
