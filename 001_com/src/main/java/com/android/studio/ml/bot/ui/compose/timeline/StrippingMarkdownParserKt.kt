package com.android.studio.ml.bot.ui.compose.timeline

import org.commonmark.node.AbstractVisitor
import org.commonmark.node.Image
import org.commonmark.node.Link
import org.commonmark.node.Text
import org.commonmark.parser.Parser

fun createMarkdownParser(stripLinks: () -> Boolean): Parser {
  val unlinkingVisitor = object : AbstractVisitor() {
    override fun visit(link: Link) {
      if (stripLinks() && !link.destination.startsWith("file://")) {
        (link.title ?: (link.firstChild as? Text)?.literal)?.let {
          // The title, or else leading Text child, survives as plain text; nested children are
          // lost.
          link.insertAfter(Text(it))
        }
        // Removing the link from tree completely so the link node will not be rendered
        link.unlink()
      } else {
        // A kept link's children, such as an image, are visited too.
        visitChildren(link)
      }
    }

    override fun visit(image: Image) {
      (image.title ?: (image.firstChild as? Text)?.literal)?.let {
        image.insertAfter(Text(it))
      }
      // Removing the image node from tree completely so that image will not be rendered.
      image.unlink()
    }
  }

  // Runs on the finished document, so every link and image node is visited.
  return Parser.builder().postProcessor {
    it.accept(unlinkingVisitor)
    it
  }.build()
}
