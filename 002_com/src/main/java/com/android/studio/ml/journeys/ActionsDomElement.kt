/*
 * Maps a tag's ordered action children, allowing adds at an index or at the end.
 */
package com.android.studio.ml.journeys

import com.intellij.util.xml.DomElement
import com.intellij.util.xml.SubTagList

interface ActionsDomElement : DomElement {
  @get:SubTagList("action") val items: List<ActionDomElement>

  fun addAction(index: Int): ActionDomElement

  fun addAction(): ActionDomElement
}
