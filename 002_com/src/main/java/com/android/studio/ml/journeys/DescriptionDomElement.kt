/*
 * Maps a description tag to a DOM element whose value may be null.
 */
package com.android.studio.ml.journeys

import com.intellij.util.xml.DomElement

interface DescriptionDomElement : DomElement {
  var value: String?
}
