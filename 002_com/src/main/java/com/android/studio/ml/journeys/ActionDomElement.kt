/*
 * Maps one action tag to a DOM element holding a string value.
 */
package com.android.studio.ml.journeys

import com.intellij.util.xml.DomElement

interface ActionDomElement : DomElement {
  var value: String
}
