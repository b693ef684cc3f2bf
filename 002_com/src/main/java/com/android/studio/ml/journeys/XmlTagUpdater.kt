package com.android.studio.ml.journeys

import com.android.annotations.concurrency.WorkerThread
import com.intellij.openapi.application.readAndWriteAction
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlFile
import com.intellij.util.xml.DomManager

/**
 * XML DOM updater for a journeys XML file.
 */
class XmlTagUpdater(
  private val project: Project,
  file: VirtualFile,
) {
  private val domManager = DomManager.getDomManager(project)
  /**
   * Null when the file has no PSI or is not XML. Every update then completes with null and changes
   * nothing.
   */
  private val xmlFile = PsiManager.getInstance(project).findFile(file) as? XmlFile

  /**
   * Adds a new action with the given text to the xml file.
   */
  @WorkerThread
  suspend fun addNewActionToFile(text: String) = readAndWriteAction {
    // The DOM lookup runs in the read phase. The edit happens only inside the write command, and
    // value(null) ends the action when there is no actions tag.
    getActionsDom()?.let {
      writeCommandAction(project, "Adding action $text") {
        val newAction = it.addAction()
        newAction.value = text
      }
    } ?: value(null)
  }

  /**
   * Update an action tag to the given [text].
   */
  @WorkerThread
  suspend fun updateActionTagValue(row: Int, text: String) = readAndWriteAction {
    getActionsDom()?.let {
      // row must index an existing item, otherwise this throws.
      val actionElement = it.items[row] as ActionDomElement
      writeCommandAction(project, "Setting value of ${actionElement.value}") {
        // Marking the command global lets it be undone from any editor of the project, not only
        // from the text editor.
        CommandProcessor.getInstance().markCurrentCommandAsGlobal(project)
        actionElement.value = text
      }
    } ?: value(null)
  }

  /**
   * Update the description tag to the given [text].
   */
  @WorkerThread
  suspend fun updateDescription(text: String) = readAndWriteAction {
    getDescriptionDom()?.let {
      writeCommandAction(project, "Setting value of ${it.value}") {
        CommandProcessor.getInstance().markCurrentCommandAsGlobal(project)
        it.value = text
      }
    } ?: value(null)
  }

  /**
   * Update a name of a journey to the given [text].
   */
  @WorkerThread
  suspend fun updateJourneyName(text: String) = readAndWriteAction {
    getRootDom()?.let {
      writeCommandAction(project, "Setting attribute of ${it.name}") {
        CommandProcessor.getInstance().markCurrentCommandAsGlobal(project)
        it.name.value = text
      }
    } ?: value(null)
  }

  /**
   * Delete an action at the index [row].
   */
  @WorkerThread
  suspend fun removeAction(row: Int) = readAndWriteAction {
    getActionsDom()?.let {
      val actionElement = it.items[row] as ActionDomElement
      writeCommandAction(project, "Deleting action ${actionElement.value}") {
        CommandProcessor.getInstance().markCurrentCommandAsGlobal(project)
        actionElement.undefine()
      }
    } ?: value(null)
  }

  /**
   * Move an action from [currentIndex] in the xml file to [newIndex].
   */
  @WorkerThread
  suspend fun moveAction(currentIndex: Int, newIndex: Int) = readAndWriteAction {
    val actionsDom = getActionsDom()
    if (actionsDom != null) {
      writeCommandAction(project, "Moving Action") {
        CommandProcessor.getInstance().markCurrentCommandAsGlobal(project)
        // The text is read before undefine(), since the removed element no longer holds it.
        val actionElementText = (actionsDom.items[currentIndex] as ActionDomElement).value
        (actionsDom.items[currentIndex] as ActionDomElement).undefine()

        // newIndex is applied after the removal, so it counts positions in the list without the
        // moved action.
        val newActionElement: ActionDomElement = actionsDom.addAction(newIndex)
        newActionElement.value = actionElementText
      }
    } else {
      value(null)
    }
  }

  /**
   * Returns the root element of a journey xml file.
   */
  private fun getRootDom(): JourneyDomElement? =
    xmlFile?.let {
      domManager.getFileElement(xmlFile, JourneyDomElement::class.java)?.rootElement
    }

  /**
   * Returns the description tag of a journey xml file.
   */
  private fun getDescriptionDom(): DescriptionDomElement? = getRootDom()?.description

  /**
   * Returns the actions tag of a journey xml file.
   */
  private fun getActionsDom(): ActionsDomElement? = getRootDom()?.actions
}
