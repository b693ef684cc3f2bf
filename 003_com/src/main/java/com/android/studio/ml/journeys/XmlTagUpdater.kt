/*
 * Edits the name, description and ordered action list of a journey XML file through its DOM model,
 * from a background coroutine. Each public method runs inside readAndWriteAction. The read phase
 * resolves the root, description or actions element, and if that lookup gives null the method ends
 * with value(null) and writes nothing. Otherwise the private writeAction helper runs the change as
 * a named write command, wrapped by the document's withJourneyModification when a document exists.
 * Row indices refer to the actions' items list as read at call time, so callers must pass
 * positions that match the file's current contents.
 */
package com.android.studio.ml.journeys

import androidx.compose.runtime.internal.StabilityInferred

import com.android.annotations.concurrency.AnyThread
import com.android.annotations.concurrency.WorkerThread
import com.android.tools.idea.flags.StudioFlags
import com.intellij.openapi.application.ReadAndWriteScope
import com.intellij.openapi.application.ReadResult
import com.intellij.openapi.application.readAndWriteAction
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlFile
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import com.intellij.util.xml.DomManager

/**
 * Helper to update XML tags of a journey file. Performs the changes inside write command actions.
 */
@StabilityInferred(parameters = 0)
class XmlTagUpdater(private val project: Project, file: VirtualFile) {
  /**
   * Shared by every lookup through getRootDom and resolved once for each updater.
   */
  private val domManager: DomManager = DomManager.getDomManager(project)
  /**
   * Null when the file has no PSI or its PSI is not an XmlFile; every update then ends with a null
   * result and changes nothing.
   */
  private val xmlFile: XmlFile? = PsiManager.getInstance(project).findFile(file) as? XmlFile

  @WorkerThread
  suspend fun updateJourneyName(text: String) = readAndWriteAction {
    getRootDom()?.run {
      writeAction(project, "Setting attribute of ${name}") {
        // Marks the command as global so undo treats it as a project-wide change rather than one
        // tied to a single editor.
        CommandProcessor.getInstance().markCurrentCommandAsGlobal(project)
        name.value = text
      }
    } ?: value(null)
  }

  @WorkerThread
  suspend fun updateJourneyDescription(text: String) = readAndWriteAction {
    getDescriptionDom()?.run {
      writeAction(project, "Setting value of ${value}") {
        CommandProcessor.getInstance().markCurrentCommandAsGlobal(project)
        // Sets xml:space before the text is written so that XML processing keeps the whitespace in
        // the new description.
        ensureDescriptionSpacePreserve(this)
        value = text
      }
    } ?: value(null)
  }

  @WorkerThread
  suspend fun addNewActionToFile(text: String) = readAndWriteAction {
    getActionsDom()?.run {
      writeAction(project, "Adding action $text") {
        ensureActionsSpacePreserve(this)
        addAction().let {
          it.value = text
        }
      }
    } ?: value(null)
  }

  @WorkerThread
  suspend fun updateEmptyOrAddNewActionToFile(text: String) = readAndWriteAction {
    getActionsDom()?.run {
      writeAction(project, "Updating or adding action $text") {
        ensureActionsSpacePreserve(this)

        // Reuses the first blank action after the last non-blank one, otherwise appends a new action.
        val lastNonEmptyIndex = this.items.reversed().indexOfFirst { it.value.isNotBlank() }
        // A reversed index of 0 means the last item already has text, so a new action is appended;
        // an empty list also appends.
        if (lastNonEmptyIndex == 0 || this.items.isEmpty()) {
          addAction().let {
            it.value = text
          }
        } else {
          // Index -1 means every item is blank, so the first item is reused. Otherwise reversed
          // index k is original position size-1-k, and the first blank after it is size-k. For
          // ["a","b","",""] the reversed search finds "b" at 2, and 4-2 selects items[2].
          this.items[if (lastNonEmptyIndex < 0) 0 else this.items.size - lastNonEmptyIndex].let {
            ensureActionsSpacePreserve(this)
            it.value = text
          }
        }
      }
    } ?: value(null)
  }

  @WorkerThread
  suspend fun addNewActionToFileAt(index: Int) = readAndWriteAction {
    getActionsDom()?.run {
      writeAction(project, "Adding action at $index") {
        ensureActionsSpacePreserve(this)

        // The new action starts with empty text at the requested position.
        addAction(index).let {
          it.value = ""
        }
      }
    } ?: value(null)
  }

  @WorkerThread
  suspend fun updateActionTagValue(row: Int, text: String) = readAndWriteAction {
    getActionsDom()?.run {
      // The action is read before the write command starts, so an out-of-range row throws
      // IndexOutOfBoundsException before anything is written.
      val action = items[row]
      writeAction(project, "Setting value of ${action.value}") {
        CommandProcessor.getInstance().markCurrentCommandAsGlobal(project)
        ensureActionsSpacePreserve(this)
        action.value = text
      }
    } ?: value(null)
  }

  @WorkerThread
  suspend fun removeAction(row: Int) = readAndWriteAction {
    getActionsDom()?.run {
      val action = items[row]
      writeAction(project, "Deleting action ${action.value}") {
        CommandProcessor.getInstance().markCurrentCommandAsGlobal(project)
        action.undefine()
      }
    } ?: value(null)
  }

  @WorkerThread
  suspend fun mergeActionWithNext(row: Int, itemText: String) = readAndWriteAction {
    getActionsDom()?.run {
      val action = items[row]
      // Requires row+1 to exist, so the last row cannot be merged forward.
      val nextAction = items[row + 1]
      writeAction(project, "Merging action ${action.value} with action ${nextAction.value}") {
        CommandProcessor.getInstance().markCurrentCommandAsGlobal(project)
        ensureActionsSpacePreserve(this)

        // The next action's text is appended to the caller's text, so "Tap " plus "login" gives
        // "Tap login".
        action.value = itemText + nextAction.value
        nextAction.undefine()
      }
    } ?: value(null)
  }

  @WorkerThread
  suspend fun mergeActionWithPrevious(row: Int, itemText: String) = readAndWriteAction {
    getActionsDom()?.run {
      val action = items[row]
      // Requires row >= 1; row 0 throws before any write.
      val prevAction = items[row - 1]
      writeAction(project, "Merging action action ${prevAction.value} with action ${action.value}") {
        CommandProcessor.getInstance().markCurrentCommandAsGlobal(project)
        ensureActionsSpacePreserve(this)

        prevAction.value = prevAction.value + itemText
        action.undefine()
      }
    } ?: value(null)
  }

  @WorkerThread
  suspend fun splitAction(itemIndex: Int, textBefore: String, textAfter: String) = readAndWriteAction {
    getActionsDom()?.run {
      val action = items[itemIndex]

      writeAction(project, "Splitting action ${action.value}") {
        CommandProcessor.getInstance().markCurrentCommandAsGlobal(project)

        ensureActionsSpacePreserve(this)

        action.value = textBefore
        // The second half is inserted directly after the edited action, so both halves stay
        // adjacent in order.
        addAction(itemIndex + 1).let {
          it.value = textAfter
        }
      }
    } ?: value(null)
  }

  @WorkerThread
  suspend fun moveAction(currentIndex: Int, newIndex: Int) = readAndWriteAction{
    getActionsDom()?.run {
      writeAction(project, "Moving Action") {
        CommandProcessor.getInstance().markCurrentCommandAsGlobal(project)
        ensureActionsSpacePreserve(this)
        // The text is captured before removal because the element is undefined on the next line.
        // newIndex is therefore applied to the list with that action already removed.
        val currentActionText = items[currentIndex].value
        items[currentIndex].undefine()
        addAction(newIndex).let {
          it.value = currentActionText
        }
      }
    } ?: value(null)
  }

  @AnyThread
  @RequiresWriteLock
  private fun ensureActionsSpacePreserve(element: ActionsDomElement) {
    // When this flag is set, the attribute is never touched.
    if (StudioFlags.JOURNEYS_WITH_GEMINI_EDITOR_DISABLE_XML_SPACE_PRESERVE.get()) return
    // Writes only when the value differs, so repeated edits do not cause redundant attribute
    // changes.
    if (element.xmlSpace.value != "preserve") {
      element.xmlSpace.value = "preserve"
    }
  }

  @AnyThread
  @RequiresWriteLock
  private fun ensureDescriptionSpacePreserve(element: DescriptionDomElement) {
    if (StudioFlags.JOURNEYS_WITH_GEMINI_EDITOR_DISABLE_XML_SPACE_PRESERVE.get()) return
    if (element.xmlSpace.value != "preserve") {
      element.xmlSpace.value = "preserve"
    }
  }

  private fun getRootDom(): JourneyDomElement? {
    // Null when the file is not XML or has no JourneyDomElement file element.
    return xmlFile?.let { domManager.getFileElement(it, JourneyDomElement::class.java)?.rootElement }
  }

  private fun getDescriptionDom(): DescriptionDomElement? {
    return getRootDom()?.description
  }

  private fun getActionsDom(): ActionsDomElement? {
    return getRootDom()?.actions
  }

  /**
   * Returns the ReadResult from writeCommandAction, which carries out the write once the read
   * phase is done; callers return it unchanged.
   */
  private fun <T> ReadAndWriteScope.writeAction(project: Project, @NlsContexts.Command commandName: String, action: () -> T): ReadResult<T?> {
    // When the file has a document, the change runs inside withJourneyModification; otherwise the
    // block runs directly in the command.
    return xmlFile?.fileDocument?.let {
      writeCommandAction(project, commandName) {
        it.withJourneyModification {
          action()
        }
      }
    } ?: run {
      writeCommandAction(project, commandName) {
        action()
      }
    }
  }
}
