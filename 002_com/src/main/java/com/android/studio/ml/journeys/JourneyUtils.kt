/*
 * Decides whether a file is a journey file, meaning an XML file whose root tag is named journey.
 * Both checks must run under a read lock.
 */
package com.android.studio.ml.journeys

import androidx.compose.runtime.internal.StabilityInferred
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlFile
import com.intellij.util.concurrency.annotations.RequiresReadLock

@StabilityInferred(parameters = 1)
object JourneyUtils {

  // The root tag name used in journey files
  const val ROOT_TAG_NAME = "journey"

  @RequiresReadLock
  fun isJourneyFile(file: VirtualFile, project: Project): Boolean {
    // The extension test skips the PSI lookup for other files and is case-sensitive, so a file
    // named a.XML is rejected.
    if (file.extension != "xml") return false

    val xmlFile = PsiManager.getInstance(project).findFile(file) as? XmlFile
    // A missing PSI file, or one that is not an XmlFile, gives false.
    return xmlFile?.let { isJourneyFile(it) } ?: false
  }

  @RequiresReadLock
  fun isJourneyFile(xmlFile: XmlFile): Boolean {
    return xmlFile.rootTag?.name == ROOT_TAG_NAME
  }
}
