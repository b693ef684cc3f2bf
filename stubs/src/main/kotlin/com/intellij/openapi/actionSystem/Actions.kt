// Stand-in for the host's action system: events, data context, presentation, toggles, groups, toolbar and ActionManager.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import java.awt.Component
import java.awt.event.InputEvent
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.KeyStroke

enum class ActionUpdateThread { BGT, EDT }

enum class ActionUiKind { NONE, TOOLBAR, POPUP }

class DataKey<T> private constructor(val name: String) {
  @Suppress("UNCHECKED_CAST")
  fun getData(context: DataContext): T? = context.getData(name) as T?
  fun `is`(dataId: String) = name == dataId

  companion object {
    private val keys = java.util.concurrent.ConcurrentHashMap<String, DataKey<*>>()
    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun <T> create(name: String): DataKey<T> = keys.getOrPut(name) { DataKey<T>(name) } as DataKey<T>
  }
}

fun interface DataContext {
  fun getData(dataId: String): Any?
  fun <T> getData(key: DataKey<T>): T? = key.getData(this)

  companion object {
    @JvmField val EMPTY_CONTEXT = DataContext { null }
  }
}

object CommonDataKeys {
  @JvmField val PROJECT = DataKey.create<Project>("project")
  @JvmField val EDITOR = DataKey.create<Editor>("editor")
  @JvmField val VIRTUAL_FILE = DataKey.create<VirtualFile>("virtualFile")
  @JvmField val PSI_FILE = DataKey.create<PsiFile>("psi.File")
}

/** A component's data, by data id. */
fun interface DataProvider {
  fun getData(dataId: String): Any?
}

object PlatformDataKeys {
  @JvmField val COPY_PROVIDER = DataKey.create<com.intellij.ide.CopyProvider>("copyProvider")
  @JvmField val MODULE = DataKey.create<com.intellij.openapi.module.Module>("module")
}

object PlatformCoreDataKeys {
  @JvmField val FILE_EDITOR = DataKey.create<FileEditor>("fileEditor")
}

class Presentation(var text: String? = null) {
  var description: String? = null
  var icon: Icon? = null
  var isEnabled = true
  var isVisible = true
  var isEnabledAndVisible: Boolean
    get() = isEnabled && isVisible
    @JvmName("setEnabledAndVisibleProperty") set(v) { isEnabled = v; isVisible = v }

  fun setEnabledAndVisible(v: Boolean) { isEnabledAndVisible = v }

  fun clone() = Presentation(text).also { it.description = description; it.icon = icon; it.isEnabled = isEnabled; it.isVisible = isVisible }
}

class AnActionEvent(
  val dataContext: DataContext,
  val presentation: Presentation,
  val place: String,
  val uiKind: ActionUiKind,
  val inputEvent: InputEvent?,
) {
  val project: Project? get() = getData(CommonDataKeys.PROJECT)
  fun <T> getData(key: DataKey<T>): T? = dataContext.getData(key)

  companion object {
    @JvmStatic fun createEvent(action: AnAction, dataContext: DataContext, presentation: Presentation?, place: String, uiKind: ActionUiKind, event: InputEvent?) =
      AnActionEvent(dataContext, presentation ?: action.templatePresentation.clone(), place, uiKind, event)
    @JvmStatic fun createEvent(dataContext: DataContext, presentation: Presentation?, place: String, uiKind: ActionUiKind, event: InputEvent?) =
      AnActionEvent(dataContext, presentation ?: Presentation(), place, uiKind, event)
  }
}

interface ShortcutSet { val keyStrokes: List<KeyStroke> }

class CustomShortcutSet(vararg keys: KeyStroke) : ShortcutSet { override val keyStrokes = keys.toList() }

object CommonShortcuts {
  @JvmStatic fun getDelete(): ShortcutSet = CustomShortcutSet(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_DELETE, 0))
}

/** An action over an on/off state: performing it flips the state. */
abstract class ToggleAction(text: String? = null) : AnAction(text) {
  abstract fun isSelected(e: AnActionEvent): Boolean
  abstract fun setSelected(e: AnActionEvent, state: Boolean)
  override fun actionPerformed(e: AnActionEvent) = setSelected(e, !isSelected(e))
}

abstract class ActionGroup(text: String? = null, var isPopup: Boolean = false) : AnAction(text) {
  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>
  override fun actionPerformed(e: AnActionEvent) {}
}

open class DefaultActionGroup(actions: List<AnAction>) : ActionGroup() {
  private val children = actions.toMutableList()
  constructor(vararg actions: AnAction) : this(actions.toList())
  constructor(text: String?, popup: Boolean) : this() { templatePresentation.text = text; isPopup = popup }

  val childActionsOrStubs: Array<AnAction> get() = synchronized(children) { children.toTypedArray() }
  override fun getChildren(e: AnActionEvent?) = childActionsOrStubs
  fun add(action: AnAction) = synchronized(children) { children += action }
  fun addAction(action: AnAction) = add(action)
  fun addAll(actions: Collection<AnAction>) = synchronized(children) { children += actions }
  fun addAll(vararg actions: AnAction) = addAll(actions.toList())
  fun remove(action: AnAction) = synchronized(children) { children -= action }
  fun removeAll() = synchronized(children) { children.clear() }
}

object ActionGroupUtil {
  /** The children of [group] that are visible once updated in [e]'s context. */
  @JvmStatic fun getVisibleActions(group: ActionGroup, e: AnActionEvent): List<AnAction> = group.getChildren(e).filter { a ->
    AnActionEvent(e.dataContext, a.templatePresentation.clone(), e.place, e.uiKind, e.inputEvent).also { a.update(it) }.presentation.isVisible
  }
}

interface ActionToolbar {
  val component: JComponent
  var targetComponent: JComponent?
  /** How the buttons are laid out; a toolbar that keeps none lays them out in one row. */
  var layoutStrategy: com.intellij.openapi.actionSystem.toolbarLayout.ToolbarLayoutStrategy
    get() = com.intellij.openapi.actionSystem.toolbarLayout.ToolbarLayoutStrategy.NOWRAP_STRATEGY
    set(value) {}
  /**
   * Like the layout strategy above, this default always reads false and drops any value set, while
   * the host's toolbar keeps the value it is given; a toolbar here keeps it only if it overrides
   * the property.
   */
  var reservePlaceAutoPopupIcon: Boolean
    get() = false
    set(value) {}
  /** Paints the buttons' backgrounds with [look]; with none, they keep the toolkit's. */
  fun setCustomButtonLook(look: com.intellij.openapi.actionSystem.ex.ActionButtonLook?) {}
}

/** A context menu of actions. */
interface ActionPopupMenu {
  val component: javax.swing.JPopupMenu
}

abstract class ActionManager {
  abstract fun getAction(id: String): AnAction?
  abstract fun getId(action: AnAction): String?
  abstract fun registerAction(id: String, action: AnAction)
  abstract fun unregisterAction(id: String)
  abstract fun replaceAction(id: String, action: AnAction)
  abstract fun createActionToolbar(place: String, group: ActionGroup, horizontal: Boolean): ActionToolbar
  /** Updates the action for the component's context and runs it when enabled. */
  abstract fun perform(action: AnAction, place: String, component: Component?, inputEvent: InputEvent?)

  /** A menu of [group]'s actions; each updates and runs in the data context of the component the menu is shown on. */
  open fun createActionPopupMenu(place: String, group: ActionGroup): ActionPopupMenu = object : ActionPopupMenu {
    override val component = javax.swing.JPopupMenu()

    init {
      component.addPopupMenuListener(object : javax.swing.event.PopupMenuListener {
        override fun popupMenuWillBecomeVisible(e: javax.swing.event.PopupMenuEvent) {
          component.removeAll()
          val context = com.intellij.ide.DataManager.getInstance().getDataContext(component.invoker)
          // A child that is itself a group gets a plain item whose action does nothing, while the
          // host's menu shows that group's children, in a submenu when it is a popup group.
          for (action in group.getChildren(null)) {
            val event = AnActionEvent.createEvent(action, context, null, place, ActionUiKind.POPUP, null).also { action.update(it) }
            // A toggle shows whether it is on.
            val item = if (action is ToggleAction) javax.swing.JCheckBoxMenuItem(event.presentation.text, action.isSelected(event)) else javax.swing.JMenuItem(event.presentation.text)
            if (event.presentation.isVisible) component.add(item.apply {
              isEnabled = event.presentation.isEnabled
              addActionListener { action.actionPerformed(event) }
            })
          }
        }
        override fun popupMenuWillBecomeInvisible(e: javax.swing.event.PopupMenuEvent) {}
        override fun popupMenuCanceled(e: javax.swing.event.PopupMenuEvent) {}
      })
    }
  }

  companion object {
    @JvmStatic fun getInstance(): ActionManager = ApplicationManager.getApplication().getService(ActionManager::class.java)
  }
}
