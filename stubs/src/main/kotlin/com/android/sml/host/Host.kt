// The host window and the host's implementations of the action, editor, tool-window and settings services.
package com.android.sml.host

import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeInsight.inline.completion.InlineCompletionProvider
import com.intellij.mock.MockProject
import com.intellij.ui.components.paintEmptyText
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ex.ActionButtonLook
import com.intellij.openapi.actionSystem.ex.AnActionListener
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.AnActionResult
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.SelectionModel
import com.intellij.openapi.editor.deleteString
import com.intellij.openapi.editor.insertString
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.openapi.application.runReadAction
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.xml.DomFileDescription
import com.intellij.openapi.fileEditor.SavingFileDocumentManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableProvider
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.content.ContentManager
import kotlinx.coroutines.launch
import org.w3c.dom.Element
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics
import java.awt.GridLayout
import java.awt.Point
import java.awt.event.InputEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.*
import javax.swing.event.MenuEvent
import javax.swing.event.MenuListener
import kotlin.reflect.full.callSuspend

private val MULTICAST = com.intellij.openapi.util.Key.create<Boolean>("host.editorEventMulticaster")

fun <T> onEdt(f: () -> T): T {
  if (SwingUtilities.isEventDispatchThread()) return f()
  var r: Result<T>? = null
  SwingUtilities.invokeAndWait { r = runCatching(f) }
  return r!!.getOrThrow()
}

fun JMenu.onOpen(fill: JMenu.() -> Unit) = addMenuListener(object : MenuListener {
  override fun menuSelected(e: MenuEvent) { removeAll(); fill(); if (itemCount == 0) add(JMenuItem("(none)").apply { isEnabled = false }) }
  override fun menuDeselected(e: MenuEvent) {}
  override fun menuCanceled(e: MenuEvent) {}
})

class Host(project: MockProject, private val fs: VirtualFileSystem, root: com.intellij.openapi.Disposable) : Registry(project, root) {
  val activities = mutableListOf<String>()
  val toolWindows = mutableListOf<Element>()
  val configurables = mutableListOf<Element>()
  private val pageElements = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
  /** Adds a settings page of the host's own, as a descriptor's `applicationConfigurable` with [attributes] registers one. */
  fun addPage(vararg attributes: Pair<String, String>) {
    configurables += pageElements.createElement("applicationConfigurable").apply { attributes.forEach { (k, v) -> setAttribute(k, v) } }
  }
  /** The `externalAnnotator` registrations, and the annotators made of them on first use. */
  val annotatorElements = mutableListOf<Element>()
  private val annotators by lazy {
    annotatorElements.mapNotNull { e -> runCatching { e.a("language")!! to make(load(e.a("implementationClass")!!), null) as com.intellij.lang.annotation.ExternalAnnotator<*, *> }
      .onFailure { log("annotator ${e.a("implementationClass")}", it) }.getOrNull() }
  }
  var fileTypes: (com.intellij.openapi.fileTypes.FileType, List<String>) -> Unit = { _, _ -> }
  val appListeners = mutableListOf<Pair<String, Any>>()
  val actions = Actions()
  private val files = Files()
  private val windows = LinkedHashMap<String, Window>()
  private lateinit var frame: JFrame
  private val center = JPanel(BorderLayout())
  /** The notifications shown in the window, above the status bar. */
  val notices = NotificationPanel(DataContext { context.getData(it) })

  init {
    // Document writes consult this point; the core environment leaves it out.
    (app.extensionArea as com.intellij.openapi.extensions.impl.ExtensionsAreaImpl).registerExtensionPoint("com.intellij.documentWriteAccessGuard",
      com.intellij.openapi.editor.impl.DocumentWriteAccessGuard::class.java.name, com.intellij.openapi.extensions.ExtensionPoint.Kind.INTERFACE, true)
    (app.extensionArea as com.intellij.openapi.extensions.impl.ExtensionsAreaImpl).registerExtensionPoint("com.intellij.fileBasedIndex",
      com.intellij.util.indexing.FileBasedIndexExtension::class.java.name, com.intellij.openapi.extensions.ExtensionPoint.Kind.INTERFACE, true)
    for ((name, c) in listOf("com.intellij.fileEditorProvider" to FileEditorProvider::class.java, "com.intellij.dom.fileMetaData" to DomFileDescription::class.java,
        "com.intellij.copyPastePostProcessor" to com.intellij.codeInsight.editorActions.CopyPastePostProcessor::class.java,
        com.android.tools.idea.npw.project.ChooseAndroidProjectEntry.EP_NAME.name to com.android.tools.idea.npw.project.ChooseAndroidProjectEntry::class.java))
      (app.extensionArea as com.intellij.openapi.extensions.impl.ExtensionsAreaImpl).registerExtensionPoint(name, c.name, com.intellij.openapi.extensions.ExtensionPoint.Kind.INTERFACE, true)
    FileEditorProvider.EP_FILE_EDITOR_PROVIDER.point.registerExtension(com.intellij.diff.editor.DiffEditorProvider(), root)
    com.android.tools.idea.compose.preview.ComposePreviewEditorProvider.register(root)
    app.registerService(TextEditorProvider::class.java, object : TextEditorProvider() {
      // Every file opened through this provider gets the plain text-area editor, without the
      // gutter or syntax colouring of the IDE's text editor.
      override fun createEditor(project: Project, file: VirtualFile) = onEdt { FileTab(TextAreaEditor(FileDocumentManager.getInstance().getDocument(file)!!, file, false)) }
    })
    (app.extensionArea as com.intellij.openapi.extensions.impl.ExtensionsAreaImpl).registerExtensionPoint(BuildOutput.EP_NAME,
      BuildIssueQuickFixBean::class.java.name, com.intellij.openapi.extensions.ExtensionPoint.Kind.BEAN_CLASS, true)
    // Replacing PSI elements consults this point; the core environment leaves it out too.
    (app.extensionArea as com.intellij.openapi.extensions.impl.ExtensionsAreaImpl).registerExtensionPoint("com.intellij.treeCopyHandler",
      com.intellij.psi.impl.source.tree.TreeCopyHandler::class.java.name, com.intellij.openapi.extensions.ExtensionPoint.Kind.INTERFACE, true)
    app.picoContainer.unregisterComponent(FileDocumentManager::class.java.name)
    app.registerService(FileDocumentManager::class.java, SavingFileDocumentManager())
    (app.extensionArea as com.intellij.openapi.extensions.impl.ExtensionsAreaImpl).registerExtensionPoint(InlineCompletionProvider.EP_NAME.name,
      InlineCompletionProvider::class.java.name, com.intellij.openapi.extensions.ExtensionPoint.Kind.INTERFACE, true)
    app.registerService(HintManager::class.java, Hints())
    EditorInsight.registerPoints()
    // The IDE's Google accounts with their login features, and notification groups.
    (app.extensionArea as com.intellij.openapi.extensions.impl.ExtensionsAreaImpl).registerExtensionPoint(com.google.gct.login2.LoginFeature.EP_NAME.name,
      com.google.gct.login2.LoginFeature::class.java.name, com.intellij.openapi.extensions.ExtensionPoint.Kind.INTERFACE, true)
    (app.extensionArea as com.intellij.openapi.extensions.impl.ExtensionsAreaImpl).registerExtensionPoint(com.intellij.notification.NotificationGroup.EP_NAME.name,
      com.intellij.notification.NotificationGroupEP::class.java.name, com.intellij.openapi.extensions.ExtensionPoint.Kind.BEAN_CLASS, true)
    // Logcat's points: the plug-in's exception rewriter and console filter; the layout inspector's state-read console filters and
    // App Quality Insights' fix suggester. The View menu's views call them.
    for ((name, c) in listOf(com.android.tools.idea.logcat.LogcatConsoleFilterProvider.EP_NAME.name to com.android.tools.idea.logcat.LogcatConsoleFilterProvider::class.java,
        com.android.tools.idea.logcat.messages.ExceptionMessageRewriter.EP_NAME.name to com.android.tools.idea.logcat.messages.ExceptionMessageRewriter::class.java,
        com.android.tools.idea.layoutinspector.stateinspection.StateInspectionConsoleFilterProvider.EP_NAME.name to com.android.tools.idea.layoutinspector.stateinspection.StateInspectionConsoleFilterProvider::class.java,
        com.android.tools.idea.insights.ai.FixSuggester.EP_NAME.name to com.android.tools.idea.insights.ai.FixSuggester::class.java,
        org.jetbrains.plugins.gradle.service.task.GradleTaskManagerExtension.EP_NAME.name to org.jetbrains.plugins.gradle.service.task.GradleTaskManagerExtension::class.java))
      (app.extensionArea as com.intellij.openapi.extensions.impl.ExtensionsAreaImpl).registerExtensionPoint(name, c.name, com.intellij.openapi.extensions.ExtensionPoint.Kind.INTERFACE, true)
    // Run configuration types, with the Android app's, which the Android plug-in registers.
    (app.extensionArea as com.intellij.openapi.extensions.impl.ExtensionsAreaImpl).registerExtensionPoint(com.intellij.execution.configurations.ConfigurationType.CONFIGURATION_TYPE_EP.name,
      com.intellij.execution.configurations.ConfigurationType::class.java.name, com.intellij.openapi.extensions.ExtensionPoint.Kind.INTERFACE, true)
    com.intellij.execution.configurations.ConfigurationType.CONFIGURATION_TYPE_EP.point.registerExtension(com.android.tools.idea.run.AndroidRunConfigurationType(), root)
    com.intellij.execution.configurations.ConfigurationType.CONFIGURATION_TYPE_EP.point.registerExtension(
      com.android.tools.idea.testartifacts.testsuite.runconfiguration.TestSuiteRunConfigurationType(), root)
    // Run configuration producers, asked by Run in the editor's popup menu for a configuration of the element at the caret.
    (app.extensionArea as com.intellij.openapi.extensions.impl.ExtensionsAreaImpl).registerExtensionPoint(com.intellij.execution.actions.LazyRunConfigurationProducer.EP_NAME.name,
      com.intellij.execution.actions.LazyRunConfigurationProducer::class.java.name, com.intellij.openapi.extensions.ExtensionPoint.Kind.INTERFACE, true)
    // Breakpoint types, with the Java and Kotlin debuggers' line and method breakpoints, which their plug-ins register.
    (app.extensionArea as com.intellij.openapi.extensions.impl.ExtensionsAreaImpl).registerExtensionPoint(com.intellij.xdebugger.breakpoints.XBreakpointType.EXTENSION_POINT_NAME.name,
      com.intellij.xdebugger.breakpoints.XBreakpointType::class.java.name, com.intellij.openapi.extensions.ExtensionPoint.Kind.INTERFACE, true)
    for (type in listOf(com.intellij.debugger.ui.breakpoints.JavaLineBreakpointType(), com.intellij.debugger.ui.breakpoints.JavaMethodBreakpointType(),
        org.jetbrains.kotlin.idea.debugger.core.breakpoints.KotlinFunctionBreakpointType()))
      com.intellij.xdebugger.breakpoints.XBreakpointType.EXTENSION_POINT_NAME.point.registerExtension(type, root)
    app.registerService(com.google.gct.login2.GoogleLoginService::class.java, com.google.gct.login2.GoogleLoginService())
    // The products' error reporters, which the errors view offers for each logged error.
    (app.extensionArea as com.intellij.openapi.extensions.impl.ExtensionsAreaImpl).registerExtensionPoint(LoggedErrors.EP_NAME.name,
      com.intellij.openapi.diagnostic.ErrorReportSubmitter::class.java.name, com.intellij.openapi.extensions.ExtensionPoint.Kind.INTERFACE, true)
    // The IDE's Google accounts page, under its id, and its MCP servers page, which signs in through the registered McpAuthService.
    val accounts = com.google.gct.login2.settings.GoogleLoginApplicationSettingsConfigurableProvider::class.java.name
    addPage("provider" to accounts, "id" to accounts, "displayName" to "Google Accounts")
    addPage("instance" to McpServersPage::class.java.name, "displayName" to "MCP Servers")
    notices.listen(root, app.messageBus, project.messageBus)
    app.registerService(ActionManager::class.java, actions)
    app.registerService(com.intellij.ide.DataManager::class.java, com.intellij.ide.DataManager { context.getData(it) })
    actions.registerAction("EditorCopy", object : AnAction("Copy") {
      override fun actionPerformed(e: AnActionEvent) { e.dataContext.getData(PlatformDataKeys.COPY_PROVIDER)?.performCopy(e.dataContext) }
    })
    actions.registerAction("RunClass", com.intellij.execution.actions.RunContextAction().also { actions.group("EditorPopupMenu").add(it) })
    app.registerService(EditorFactory::class.java, Editors())
    app.registerService(com.intellij.openapi.project.ProjectManager::class.java, com.intellij.openapi.project.ProjectManager(project))
    app.registerService(ShowSettingsUtil::class.java, Settings())
    app.registerService(com.intellij.notification.NotificationGroupManager::class.java, com.intellij.notification.NotificationGroupManager())
    project.registerService(FileEditorManager::class.java, files)
    (app.extensionArea as com.intellij.openapi.extensions.impl.ExtensionsAreaImpl).registerExtensionPoint(com.intellij.openapi.wm.StatusBarWidgetFactory.EP_NAME.name,
      com.intellij.openapi.wm.StatusBarWidgetFactory::class.java.name, com.intellij.openapi.extensions.ExtensionPoint.Kind.INTERFACE, true)
    project.registerService(StatusBarWidgetsManager::class.java, StatusBarWidgetsManager(project))
    project.registerService(ToolWindowManager::class.java, object : ToolWindowManager() {
      override fun getToolWindow(id: String?) = windows[id]
    })
  }

  // Only the project, editor, virtual file, file editor and PSI file are answered, each taken from
  // the selected tab, and every other key gives null, whereas the IDE's context also answers from
  // the focused component's providers.
  val context = DataContext { id ->
    val editor = files.selectedTextEditor
    when (id) {
      CommonDataKeys.PROJECT.name -> project
      CommonDataKeys.EDITOR.name -> editor
      CommonDataKeys.VIRTUAL_FILE.name -> editor?.virtualFile
      com.intellij.openapi.actionSystem.PlatformCoreDataKeys.FILE_EDITOR.name -> files.selectedEditor
      CommonDataKeys.PSI_FILE.name -> editor?.virtualFile?.let { f ->
        ApplicationManager.getApplication().runReadAction<PsiFile?> { PsiManager.getInstance(project).findFile(f) }
      }
      else -> null
    }
  }

  fun open(path: String?) {
    frame = JFrame("Gemini host")
    frame.defaultCloseOperation = WindowConstants.EXIT_ON_CLOSE
    center.add(JLabel("Open a file with File > Open", SwingConstants.CENTER))
    val panes = LinkedHashMap<String, JTabbedPane>()
    for (e in toolWindows) safe("tool window ${e.a("id")}") {
      val w = Window(e.a("id")!!)
      val factory = make(load(e.a("factoryClass")!!), null) as ToolWindowFactory
      if (!factory.shouldBeAvailable(project)) return@safe
      windows[w.id] = w
      factory.createToolWindowContent(project, w)
      // Only the left, right and bottom panes are placed in the window below, so a tool window
      // anchored at top is made and registered but never shown, unlike in the IDE.
      w.pane = panes.getOrPut(e.a("anchor") ?: "right") { JTabbedPane() }.also { it.addTab(w.id, w.component) }
    }
    var body: JComponent = center
    panes["left"]?.let { body = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, it, body).apply { resizeWeight = 0.3 } }
    panes["right"]?.let { body = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, body, it).apply { resizeWeight = 0.6 } }
    panes["bottom"]?.let { body = JSplitPane(JSplitPane.VERTICAL_SPLIT, body, it).apply { resizeWeight = 0.7 } }
    frame.contentPane.add(body)
    frame.contentPane.add(JPanel(BorderLayout()).apply { add(notices); add(JPanel(BorderLayout()).apply { add(statusBar()); add(LoggedErrors.marker(frame), BorderLayout.WEST) }, BorderLayout.SOUTH) }, BorderLayout.SOUTH)
    frame.jMenuBar = JMenuBar().apply {
      add(JMenu("File").apply {
        add(JMenuItem("Open…").apply { addActionListener {
          val c = JFileChooser(project.baseDir?.path)
          if (c.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) show(c.selectedFile.path)
        } })
        add(JMenuItem("New Project…").apply { addActionListener { safe("new project") { newProjectWizard(frame, project) } } })
        add(JMenuItem("Save").apply {
          accelerator = KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_S, java.awt.Toolkit.getDefaultToolkit().menuShortcutKeyMaskEx)
          addActionListener { files.selectedTextEditor?.let { e -> safe("save") { ApplicationManager.getApplication().runWriteAction { FileDocumentManager.getInstance().saveDocument(e.document) } } } }
        })
        add(JMenuItem("Exit").apply { addActionListener { frame.dispose(); System.exit(0) } })
      })
      add(BuildOutput.menu(project))
      add(viewMenu(project))
      add(JMenu("Git").apply {
        add(JMenuItem("Commit…").apply { addActionListener { safe("commit") { commitDialog(frame, project, actions, context) } } })
      })
      add(JMenu("Actions").apply { onOpen {
        val nested = actions.byId.values.filterIsInstance<ActionGroup>().flatMap { it.getChildren(null).toList() }.toSet()
        // As in the IDE, the Internal group shows only in internal mode (-Didea.is.internal=true).
        val internal = actions.byId["Internal"].takeUnless { System.getProperty("idea.is.internal") == "true" }
        menu(this, actions.byId.values.filter { it !in nested && it !== internal }.sortedBy { it !is ActionGroup })
      } })
      add(JMenu("Settings").apply { onOpen {
        for (e in configurables) add(JMenuItem(e.a("displayName") ?: e.a("key") ?: e.a("id") ?: (e.a("instance") ?: e.a("provider"))!!.substringAfterLast('.'))
          .apply { addActionListener { safe("settings") { configurable(e)?.let { edit(it, null) } } } })
      } })
    }
    frame.size = Dimension(1280, 800)
    frame.setLocationRelativeTo(null)
    frame.isVisible = true
    path?.let { show(it) }
  }

  /** A status bar that shows the registered widgets that draw themselves, at the right. */
  private fun statusBar() = JPanel(FlowLayout(FlowLayout.RIGHT, 8, 2)).also { bar ->
    val manager = project.getService(StatusBarWidgetsManager::class.java)
    manager.onChange = { SwingUtilities.invokeLater {
      bar.removeAll()
      synchronized(manager.widgets) { manager.widgets.values.toList() }.filterIsInstance<com.intellij.openapi.wm.CustomStatusBarWidget>().forEach { bar.add(it.getComponent()) }
      bar.revalidate()
      bar.repaint()
    } }
    safe("status bar widgets") { manager.updateAllWidgets() }
  }

  private fun menu(m: JComponent, list: List<AnAction>, place: String = "MainMenu") {
    for (a in list) safe("update ${actions.getId(a)}") {
      val e = actions.event(a, place)
      a.update(e)
      if (!e.presentation.isVisible) return@safe
      val text = e.presentation.text ?: actions.getId(a) ?: a.javaClass.simpleName
      m.add((if (a is ActionGroup) JMenu(text).also { menu(it, a.getChildren(e).toList(), place) }
            else JMenuItem(text, e.presentation.icon).apply { addActionListener { actions.perform(a, place, frame, null) } })
        .apply { isEnabled = e.presentation.isEnabled; toolTipText = e.presentation.description })
    }
  }

  fun show(path: String) = safe("open $path") {
    val f = fs.refreshAndFindFileByPath(java.io.File(path).absolutePath) ?: error("no such file")
    files.openFile(f, true)
  }

  // Of the application listeners, only AppLifecycleListener's appFrameCreated is called, by
  // reflection, and no other lifecycle event is sent; each startup activity is launched on its own
  // in the project scope, through a suspending execute where the class has one, else through
  // runActivity.
  fun startup(args: List<String>) {
    for ((topic, l) in appListeners) if (topic == "com.intellij.ide.AppLifecycleListener") safe("appFrameCreated ${l.javaClass.name}") {
      l.javaClass.getMethod("appFrameCreated", List::class.java).invoke(l, args)
    }
    for (n in activities) projectScope.launch {
      safe("startup activity $n") {
        val a = make(load(n), project)
        val run = a::class.members.firstOrNull { it.name == "execute" }
        if (run != null) run.callSuspend(a, project) else a.javaClass.getMethod("runActivity", Project::class.java).invoke(a, project)
      }
    }
    FileBasedIndex.getInstance().indexOpenProjects()
  }

  fun configurable(e: Element): Configurable? {
    e.a("instance")?.let { return make(load(it), project) as Configurable }
    val p = make(load(e.a("provider")!!), project) as ConfigurableProvider
    return if (p.canCreateConfigurable()) p.createConfigurable() else null
  }

  /** The settings pages as a page finds them by id (else by class) through its data context; a page selected opens over it. */
  private val pages = object : com.intellij.openapi.options.ex.Settings() {
    override fun find(id: String) = configurables.firstOrNull { (it.a("id") ?: it.a("instance") ?: it.a("provider")) == id }?.let { configurable(it) }
    override fun select(configurable: Configurable?) { configurable?.let { edit(it, null) } }
  }

  /** Shows the page: OK applies it when modified, Reset reloads it, Cancel leaves it. */
  fun edit(c: Configurable, init: Runnable?): Boolean = onEdt {
    val comp = c.createComponent() ?: JLabel("Nothing to set here")
    val box = object : JPanel(BorderLayout()), com.intellij.openapi.actionSystem.DataProvider {
      override fun getData(dataId: String) = pages.takeIf { com.intellij.openapi.options.ex.Settings.KEY.`is`(dataId) }
    }.apply {
      add(JScrollPane(comp).apply { border = null })
      preferredSize = comp.preferredSize.let { Dimension(maxOf(it.width, 720), maxOf(it.height, 560)) }
    }
    try {
      c.reset()
      init?.run()
      while (true) when (JOptionPane.showOptionDialog(frame, box, c.displayName, JOptionPane.DEFAULT_OPTION,
          JOptionPane.PLAIN_MESSAGE, null, arrayOf("OK", "Reset", "Cancel"), "OK")) {
        0 -> try { if (c.isModified) c.apply(); return@onEdt true }
             catch (x: ConfigurationException) { JOptionPane.showMessageDialog(frame, x.message, c.displayName, JOptionPane.ERROR_MESSAGE) }
        1 -> c.reset()
        else -> return@onEdt false
      }
      @Suppress("UNREACHABLE_CODE") false
    } finally { c.disposeUIResources() }
  }

  inner class Actions : ActionManager() {
    val byId = LinkedHashMap<String, AnAction>()
    override fun getAction(id: String) = byId[id]
    override fun getId(action: AnAction) = byId.entries.firstOrNull { it.value === action }?.key
    override fun registerAction(id: String, action: AnAction) { require(byId.putIfAbsent(id, action) == null) { "action id $id is taken" } }
    override fun unregisterAction(id: String) { byId.remove(id) }
    override fun replaceAction(id: String, action: AnAction) { byId[id] = action }
    fun group(id: String) = byId.getOrPut(id) { DefaultActionGroup(id, true) } as DefaultActionGroup
    fun event(a: AnAction, place: String, input: InputEvent? = null, data: DataContext = context) = AnActionEvent.createEvent(a, data, null, place, ActionUiKind.NONE, input)

    /** Runs [f], the work of [action], with the application's action listeners told before and after. */
    fun told(action: AnAction, e: AnActionEvent, f: () -> Unit) {
      val listeners = ApplicationManager.getApplication().messageBus.syncPublisher(AnActionListener.TOPIC)
      listeners.beforeActionPerformed(action, e)
      f()
      // Listeners hear afterActionPerformed only when f returns, and always with PERFORMED, so a
      // throwing f leaves them with no after call, whereas the IDE reports the failure as the
      // result.
      listeners.afterActionPerformed(action, e, AnActionResult.PERFORMED)
    }

    override fun perform(action: AnAction, place: String, component: Component?, inputEvent: InputEvent?) = safe("action ${getId(action) ?: action.javaClass.name}") {
      val e = event(action, place, inputEvent, component?.let { com.intellij.ide.DataManager.getInstance().getDataContext(it) } ?: context)
      action.update(e)
      if (e.presentation.isEnabledAndVisible) told(action, e) { action.actionPerformed(e) }
    }

    /** A row of buttons; their state follows update() while the toolbar is showing. */
    override fun createActionToolbar(place: String, group: ActionGroup, horizontal: Boolean): ActionToolbar = object : ActionToolbar {
      override var targetComponent: JComponent? = null
      override val component = JPanel(if (horizontal) FlowLayout(FlowLayout.LEFT, 2, 0) else GridLayout(0, 1))
      override var layoutStrategy = com.intellij.openapi.actionSystem.toolbarLayout.ToolbarLayoutStrategy.NOWRAP_STRATEGY
      override var reservePlaceAutoPopupIcon = true
      private var shown = listOf<AnAction>()
      private val buttons = LinkedHashMap<AnAction, JButton>()
      private var look: ActionButtonLook? = null
      // Buttons follow update() through a 500 ms timer while the toolbar is showing, rather than
      // through the IDE's scheduled toolbar updates.
      init { refresh(); Timer(500) { if (component.isShowing) refresh() }.start() }
      override fun setCustomButtonLook(look: ActionButtonLook?) { this.look = look; shown = listOf(); refresh() }
      /** A button painted by the toolbar's look, if it has one. */
      fun button() = object : JButton() {
        init { isContentAreaFilled = look == null; isBorderPainted = look == null; isRolloverEnabled = true }
        override fun paintComponent(g: Graphics) {
          look?.paintBackground(g, this, if (model.isPressed) ActionButtonLook.PUSHED else if (model.isRollover) ActionButtonLook.POPPED else ActionButtonLook.NORMAL)
          super.paintComponent(g)
        }
      }
      fun refresh() {
        val kids = group.getChildren(null).toList()
        if (kids != shown) {
          shown = kids
          component.removeAll()
          buttons.clear()
          // A custom component is used only when it is a JButton; any other kind gets a plain
          // button in its place, whereas the IDE's toolbar shows whatever component the action
          // makes.
          for (a in kids) component.add(((a as? CustomComponentAction)?.createCustomComponent(a.templatePresentation, place) as? JButton
            ?: button().also { it.addActionListener { perform(a, place, targetComponent ?: component, null) } }).also { buttons[a] = it })
          component.revalidate()
        }
        for ((a, b) in buttons) safe("update ${getId(a)}") {
          val p = event(a, place).also { a.update(it) }.presentation
          if (a is CustomComponentAction) return@safe a.updateCustomComponent(b, p)
          b.isVisible = p.isVisible
          b.isEnabled = p.isEnabled
          b.icon = p.icon
          b.text = if (p.icon != null) null else p.text ?: getId(a) ?: a.javaClass.simpleName
          b.toolTipText = p.text
        }
      }
    }
  }

  inner class Window(override val id: String) : ToolWindow {
    var pane: JTabbedPane? = null
    override val component = JPanel(BorderLayout())
    override val contentManager = ContentManager()
    override val isVisible get() = pane?.selectedComponent === component
    override fun show() = onEdt { pane?.selectedComponent = component }

    init {
      contentManager.listeners += Runnable { onEdt {
        component.removeAll()
        val all = contentManager.contents
        if (all.size == 1) component.add(all[0].component)
        else if (all.isNotEmpty()) component.add(JTabbedPane().apply {
          all.forEach { addTab(it.displayName ?: "", it.component) }
          contentManager.selectedContent?.let { selectedComponent = it.component }
        })
        component.revalidate()
        component.repaint()
      } }
    }
  }

  /** An editor over a core Document, shown in a text area whose caret and selection are the editor's. */
  inner class TextAreaEditor(override val document: Document, override val virtualFile: VirtualFile, isViewer: Boolean) :
    com.intellij.openapi.editor.impl.EditorImpl(), com.intellij.openapi.editor.ex.EditorEx {
    val area: JTextArea = object : JTextArea(document.text) {
      override fun paintComponent(g: Graphics) {
        completion?.paint(g) { super.paintComponent(it); insight?.paint(it) } ?: run { super.paintComponent(g); insight?.paint(g) }
        paintEmptyText(g)
      }
      override fun getPreferredSize() = super.getPreferredSize().apply { height += completion?.room ?: 0 }
    }
      .apply { isEditable = !isViewer; font = Font(Font.MONOSPACED, Font.PLAIN, 13); tabSize = 4 }
    val completion: InlineCompletionEngine? = if (isViewer) null else InlineCompletionEngine(this, area, projectScope)
    private val annotations = if (isViewer) null else ExternalAnnotations(this, area, projectScope) { annotators }
    val insight: EditorInsight? = if (isViewer) null else EditorInsight(area, document, virtualFile, project, this)
    override val project: Project get() = this@Host.project
    override val contentComponent get() = area
    override val component = JScrollPane(area)
    override var isDisposed = false
    override val lineHeight get() = area.getFontMetrics(area.font).height
    override fun offsetToXY(offset: Int) = area.modelToView2D(offset)?.bounds?.location ?: Point()
    private var syncing = false
    private val listener = object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        annotations?.run(1000)
        // The core document's whole text is copied back, not just the changed range, and the caret
        // keeps its offset clamped to the new length, so a caret at 50 in text cut to 30
        // characters lands at 30, unlike the IDE's editor, which moves the caret with the edit.
        if (!syncing && !isDisposed) SwingUtilities.invokeLater {
          if (area.text != document.text) sync { area.caretPosition.let { c -> area.text = document.text; area.caretPosition = minOf(c, area.document.length) } }
        }
      }
    }
    private fun sync(f: () -> Unit) { syncing = true; try { f() } finally { syncing = false } }
    private fun toCore(f: () -> Unit) {
      if (!syncing) sync {
        CommandProcessor.getInstance().executeCommand(project, { ApplicationManager.getApplication().runWriteAction(f) }, "Typing", null)
        // As in the IDE, the PSI follows each change of the document: the file's PSI is made again from the document's text.
        (com.intellij.psi.PsiManager.getInstance(project) as com.intellij.psi.impl.PsiManagerEx).fileManager.setViewProvider(virtualFile, null)
      }
    }

    init {
      if (!isViewer) { typing(); pasting() }
      // As in the IDE, a right-click shows the editor's popup menu.
      if (!isViewer) area.componentPopupMenu = object : JPopupMenu() {
        override fun show(invoker: Component?, x: Int, y: Int) {
          removeAll()
          actions.byId["EditorPopupMenu"]?.let { menu(this, (it as ActionGroup).getChildren(null).toList(), "EditorPopup") }
          if (componentCount > 0) super.show(invoker, x, y)
        }
      }
      document.addDocumentListener(listener)
      // The multicaster hears each document once, however many editors show it.
      if (document.getUserData(MULTICAST) == null) {
        document.putUserData(MULTICAST, true)
        document.addDocumentListener(EditorFactory.getInstance().eventMulticaster)
      }
      area.document.addDocumentListener(object : javax.swing.event.DocumentListener {
        override fun insertUpdate(e: javax.swing.event.DocumentEvent) {
          val text = area.document.getText(e.offset, e.length)
          val c = typed?.takeIf { text == it.toString() }.also { typed = null }
          val listeners = ApplicationManager.getApplication().messageBus.syncPublisher(AnActionListener.TOPIC)
          c?.let { listeners.beforeEditorTyping(it, context) }
          toCore { document.insertString(e.offset, text) }
          c?.let { listeners.afterEditorTyping(it, context) }
        }
        override fun removeUpdate(e: javax.swing.event.DocumentEvent) = toCore { document.deleteString(e.offset, e.offset + e.length) }
        override fun changedUpdate(e: javax.swing.event.DocumentEvent) {}
      })
    }

    fun release() {
      isDisposed = true
      document.removeDocumentListener(EditorFactory.getInstance().eventMulticaster)
      com.intellij.openapi.util.Disposer.dispose(disposable)
    }

    /** The character typed last, until the text area inserts it. */
    private var typed: Char? = null

    /** Listeners are told of typing around a typed character's insertion, and of Enter around a line break. */
    private fun typing() {
      area.addKeyListener(object : java.awt.event.KeyAdapter() {
        override fun keyTyped(e: java.awt.event.KeyEvent) { typed = e.keyChar.takeIf { it >= ' ' && it != '\u007f' && !e.isControlDown && !e.isMetaDown } }
      })
      val breakLine = area.actionMap.get(javax.swing.text.DefaultEditorKit.insertBreakAction)
      area.actionMap.put(javax.swing.text.DefaultEditorKit.insertBreakAction, object : AbstractAction() {
        override fun actionPerformed(e: java.awt.event.ActionEvent) {
          val enter = com.intellij.openapi.editor.actions.EnterAction()
          // Listeners are told of an EnterAction, but only the text area's own line break runs, so
          // none of the IDE's Enter handlers, such as smart indent, take part.
          actions.told(enter, actions.event(enter, "Editor")) { breakLine.actionPerformed(e) }
        }
      })
    }

    /** The copy-paste post-processors read their data from the clipboard before a paste, and get it back once the text is in. */
    private fun pasting() {
      val paste = area.actionMap.get("paste") ?: return
      area.actionMap.put("paste", object : AbstractAction() {
        override fun actionPerformed(e: java.awt.event.ActionEvent) {
          val content = runCatching { area.toolkit.systemClipboard.getContents(null) }.getOrNull()
          val data = com.intellij.codeInsight.editorActions.CopyPastePostProcessor.EP_NAME.extensionList.map { it to (content?.let(it::extractTransferableData) ?: emptyList()) }
          val start = area.selectionStart
          paste.actionPerformed(e)
          val bounds = document.createRangeMarker(start, area.caretPosition)
          @Suppress("UNCHECKED_CAST")
          for ((p, values) in data.filter { it.second.isNotEmpty() }) (p as com.intellij.codeInsight.editorActions.CopyPastePostProcessor<com.intellij.codeInsight.editorActions.TextBlockTransferableData>)
            .processTransferableData(project, this@TextAreaEditor, bounds, area.caretPosition, com.intellij.openapi.util.Ref(false), values.toMutableList())
        }
      })
    }

    /**
     * Of the editor settings, only soft wraps reach the text area, as its line and word wrapping.
     */
    override val settings = object : com.intellij.openapi.editor.EditorSettings() {
      override var isUseSoftWraps: Boolean
        get() = area.lineWrap
        set(value) = onEdt { area.lineWrap = value; area.wrapStyleWord = value }
    }
    /** The text area draws no token colours. */
    override fun setHighlighter(highlighter: com.intellij.openapi.editor.highlighter.EditorHighlighter) {}
    override fun setPlaceholder(text: CharSequence?) { area.putClientProperty(com.intellij.ui.components.EMPTY_TEXT_KEY, text?.toString()) }
    override fun setCaretEnabled(enabled: Boolean) = onEdt { area.caret.isVisible = enabled }
    override fun setViewer(isViewer: Boolean) = onEdt { area.isEditable = !isViewer }
    override fun setHorizontalScrollbarVisible(visible: Boolean) = onEdt {
      component.horizontalScrollBarPolicy = if (visible) ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED else ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
    }
    override fun setVerticalScrollbarVisible(visible: Boolean) = onEdt {
      component.verticalScrollBarPolicy = if (visible) ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED else ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER
    }

    /**
     * There is a single caret: the carets-and-selections list holds one state, and setting it uses
     * only the first, whereas the IDE's editor supports several carets.
     */
    override val caretModel = object : CaretModel {
      private val listeners = CopyOnWriteArrayList<CaretListener>()
      private var last = 0
      init { area.addCaretListener { e -> val old = last; last = minOf(e.dot, document.textLength)
        listeners.forEach { it.caretPositionChanged(CaretEvent(this@TextAreaEditor, offsetToLogicalPosition(old), offsetToLogicalPosition(last))) } } }
      override val offset get() = area.caretPosition
      override val caretsAndSelections get() = listOf(com.intellij.openapi.editor.CaretState(area.caretPosition, area.selectionStart, area.selectionEnd))
      override fun setCaretsAndSelections(states: List<com.intellij.openapi.editor.CaretState>) = onEdt {
        // An empty selection just moves the caret to the state's offset; otherwise the range is
        // selected and the caret ends at its end, whatever offset the state gives.
        states.firstOrNull()?.let { if (it.selectionStart == it.selectionEnd) area.caretPosition = it.offset else area.select(it.selectionStart, it.selectionEnd) }
        Unit
      }
      override fun addCaretListener(listener: CaretListener) { listeners += listener }
      override fun removeCaretListener(listener: CaretListener) { listeners -= listener }
    }
    override val selectionModel = object : SelectionModel {
      override val selectionStart get() = area.selectionStart
      override val selectionEnd get() = area.selectionEnd
      override val selectedText: String? get() = area.selectedText
      override fun setSelection(startOffset: Int, endOffset: Int) = onEdt { area.select(startOffset, endOffset) }
    }
  }

  inner class Editors : EditorFactory() {
    /**
     * The project argument is ignored, so every editor belongs to the host's project.
     */
    override fun createEditor(document: Document, project: Project?): Editor = onEdt { TextAreaEditor(document, fileOf(document), false) }
    override fun createViewer(document: Document, project: Project?): Editor = onEdt { TextAreaEditor(document, fileOf(document), true) }
    /** A document without a file is shown as an unnamed in-memory file holding its text. */
    private fun fileOf(document: Document) = FileDocumentManager.getInstance().getFile(document) ?: LightVirtualFile("", document.text)
    override fun releaseEditor(editor: Editor) { (editor as? TextAreaEditor)?.release() }
  }

  inner class FileTab(override val editor: TextAreaEditor) : TextEditor {
    override val component get() = editor.component
    override val file get() = editor.virtualFile
    override val name = "Text"
    override fun dispose() {}
  }

  /**
   * Shows one file at a time in the window's editor area, in the first registered provider's editor that accepts it; closing it
   * shows again the file shown before it.
   */
  inner class Files : FileEditorManager() {
    private var tab: FileEditor? = null
    /**
     * Only one earlier file is remembered: after opening A and then B, closing B shows A again,
     * but closing A then shows nothing.
     */
    private var back: VirtualFile? = null
    override val selectedTextEditor get() = (tab as? TextEditor)?.editor
    override val selectedEditor get() = tab
    override val openFiles get() = listOfNotNull(tab?.file).toTypedArray()
    override val selectedFiles get() = openFiles
    override fun getAllEditors(file: VirtualFile): Array<FileEditor> = listOfNotNull(tab?.takeIf { it.file == file }).toTypedArray()
    override fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor> = onEdt {
      if (tab?.file != file) {
        // A file must have a document before any provider is asked, so a file whose document is
        // null fails here even if a registered provider could show it.
        val doc = FileDocumentManager.getInstance().getDocument(file) ?: error("no text in ${file.path}")
        val old = tab?.file
        tab?.let { back = it.file; drop() }
        // The first provider that accepts the file makes its editor, with no choice among several
        // as the IDE's editor tabs give; if none accepts it, the text-area editor is used.
        tab = FileEditorProvider.EP_FILE_EDITOR_PROVIDER.extensionList.firstOrNull { p -> runReadAction { p.accept(project, file) } }
          ?.createEditor(project, file) ?: FileTab(TextAreaEditor(doc, file, false))
        center.removeAll()
        center.add(tab!!.component)
        center.revalidate()
        center.repaint()
        project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).run {
          fileOpened(this@Files, file)
          selectionChanged(FileEditorManagerEvent(this@Files, old, file))
        }
      }
      if (focusEditor) selectedTextEditor?.contentComponent?.requestFocusInWindow()
      arrayOf(tab!!)
    }
    override fun closeFile(file: VirtualFile) = onEdt {
      if (tab?.file == file) {
        drop()
        back?.takeIf { it != file && it.isValid }?.let { back = null; openFile(it, true) }
      }
    }
    private fun drop() {
      val file = tab?.file
      (selectedTextEditor as? TextAreaEditor)?.release(); tab?.let(com.intellij.openapi.util.Disposer::dispose); tab = null; center.removeAll(); center.repaint()
      file?.let { project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(this, it) }
    }
  }

  inner class Settings : ShowSettingsUtil() {
    override fun showSettingsDialog(project: Project?, toSelect: Class<out Configurable>) = safe("settings ${toSelect.name}") {
      // Unlike the IDE's settings dialog with its tree of every page, only the asked page opens:
      // the registered one whose instance or provider class matches, else a new instance of the
      // class itself.
      val e = configurables.firstOrNull { (it.a("instance") ?: it.a("provider")) == toSelect.name }
      edit(e?.let { configurable(it) } ?: make(toSelect, this@Host.project) as Configurable, null)
    }
    override fun editConfigurable(project: Project?, configurable: Configurable, advancedInitialization: Runnable?) = edit(configurable, advancedInitialization)
  }
}
