// Stand-in for the host's HTML builder: chunks appended in order, then wrapped.
package com.intellij.openapi.util.text

class HtmlBuilder {
  private val chunks = mutableListOf<HtmlChunk>()

  fun append(chunk: HtmlChunk) = apply { chunks += chunk }
  fun append(text: String) = append(HtmlChunk.text(text))
  fun appendRaw(html: String) = append(HtmlChunk.raw(html))
  fun br() = append(HtmlChunk.br())
  fun toFragment(): HtmlChunk = HtmlChunk.raw(toString())
  fun wrapWith(element: HtmlChunk.Element) = element.child(toFragment())
  fun wrapWithHtmlBody() = wrapWith("body").wrapWith("html")
  fun wrapWith(tag: String) = toFragment().wrapWith(tag)

  override fun toString() = chunks.joinToString("")
}
