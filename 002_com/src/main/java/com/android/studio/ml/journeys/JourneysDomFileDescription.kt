/*
 * Attaches the journey DOM model to XML files rooted at a journey tag. It applies only while the
 * journeys flag is on.
 */
package com.android.studio.ml.journeys

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.idea.flags.StudioFlags
import com.intellij.openapi.module.Module
import com.intellij.psi.xml.XmlFile
import com.intellij.util.xml.DomFileDescription

@StabilityInferred(parameters = 1)
class JourneysDomFileDescription :
  DomFileDescription<JourneyDomElement>(JourneyDomElement::class.java, JourneyUtils.ROOT_TAG_NAME) {
  override fun isMyFile(file: XmlFile, module: Module?): Boolean {
    // The flag is read on every call, and the module argument is ignored.
    return StudioFlags.JOURNEYS_WITH_GEMINI_EXECUTION.get() && JourneyUtils.isJourneyFile(file)
  }
}
