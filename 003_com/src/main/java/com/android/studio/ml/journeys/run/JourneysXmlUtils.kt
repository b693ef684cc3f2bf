package com.android.studio.ml.journeys.run

import com.android.studio.ml.journeys.JourneyUtils
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import com.intellij.psi.xml.XmlToken

/** Reads journeys from their XML: the journey tag and the journey's name, its `name` attribute. */
object JourneysXmlUtils {
  private const val NAME_ATTRIBUTE = "name"

  /** Whether [token] opens a journey tag: it is the first leaf of a tag named [JourneyUtils.ROOT_TAG_NAME]. */
  fun isFirstLeafTokenOfJourneyTag(token: XmlToken): Boolean {
    val tag = token.parent as? XmlTag ?: return false
    return tag.name == JourneyUtils.ROOT_TAG_NAME && PsiTreeUtil.getDeepestFirst(tag) == token
  }

  fun getJourneyNameFromJourneyTagLeafToken(token: XmlToken): String? =
    (token.parent as? XmlTag)?.getAttributeValue(NAME_ATTRIBUTE)

  fun isJourneyFile(file: XmlFile): Boolean = JourneyUtils.isJourneyFile(file)

  fun getJourneyNameFromJourneyFile(file: XmlFile): String? = file.rootTag?.getAttributeValue(NAME_ATTRIBUTE)
}
