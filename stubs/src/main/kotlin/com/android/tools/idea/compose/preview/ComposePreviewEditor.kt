// Stand-in for the host's Compose Preview: a Kotlin file with @Preview functions opens beside a pane of its previews, read when
// it opens, under a toolbar of the registered ComposeStudioBotActionFactory's agent actions. There is no renderer: each preview
// shows the scene manager's placeholder image; a click selects it for the actions.
package com.android.tools.idea.compose.preview

import com.android.tools.idea.actions.DesignerDataKeys
import com.android.tools.idea.common.editor.SplitEditor
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.preview.representation.PREVIEW_ELEMENT_INSTANCE
import com.android.tools.idea.uibuilder.surface.NlComponent
import com.android.tools.idea.uibuilder.surface.NlDesignSurface
import com.android.tools.idea.uibuilder.surface.NlModel
import com.android.tools.preview.PreviewElementInstance
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.extensions.ExtensionPoint
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.openapi.fileEditor.TextEditorWithPreview
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.createSmartPointer
import java.awt.BorderLayout
import java.awt.Color
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.ImageIcon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.uast.UAnnotation
import org.jetbrains.uast.toUElement

/** The file's top-level functions annotated with @Preview or a multi-preview annotation. */
private fun previewFunctions(project: Project, file: VirtualFile) = runReadAction {
  (PsiManager.getInstance(project).findFile(file) as? KtFile)?.declarations.orEmpty().filterIsInstance<KtNamedFunction>().filter { f ->
    f.annotationEntries.any { e -> (e.toUElement() as? UAnnotation)?.let { isPreviewAnnotation(it) || isMultiPreviewAnnotation(it) } == true }
  }
}

class ComposePreviewEditorProvider : FileEditorProvider {
  override fun accept(project: Project, file: VirtualFile) = file.extension == "kt" && previewFunctions(project, file).isNotEmpty()

  override fun createEditor(project: Project, file: VirtualFile): FileEditor =
    SplitEditor(TextEditorProvider.getInstance().createEditor(project, file) as TextEditor, ComposePreviewEditor(project, file), "Compose Preview",
                TextEditorWithPreview.Layout.SHOW_EDITOR_AND_PREVIEW)

  override fun getEditorTypeId() = "ComposePreview"
  override fun getPolicy() = FileEditorPolicy.HIDE_DEFAULT_EDITOR

  companion object {
    /** Declares the factories' point and opens Kotlin files with previews in this editor. */
    fun register(parent: Disposable) {
      val area = com.intellij.openapi.application.ApplicationManager.getApplication().extensionArea as ExtensionsAreaImpl
      area.registerExtensionPoint(ComposeStudioBotActionFactory.EP_NAME.name, ComposeStudioBotActionFactory::class.java.name, ExtensionPoint.Kind.INTERFACE, true)
      FileEditorProvider.EP_FILE_EDITOR_PROVIDER.point.registerExtension(ComposePreviewEditorProvider(), parent)
    }
  }
}

/** The previews of [file] on a design surface, one model each; the surface is the data of the pane's actions. */
class ComposePreviewEditor(project: Project, override val file: VirtualFile) : FileEditor {
  override val name = "Compose Preview"
  override fun dispose() {}
  private val functions = previewFunctions(project, file)
  val surface = NlDesignSurface(functions.map { f ->
    val instance = PreviewElementInstance(runReadAction { (f.bodyExpression as PsiElement?)?.createSmartPointer() })
    NlModel(DataContext { if (it == PREVIEW_ELEMENT_INSTANCE.name) instance else null }, f.name)
  })

  /** The factories' agents: in their drop-down, or, with the drop-down off, their group's actions side by side. */
  private val toolbar = DefaultActionGroup().apply {
    for (factory in ComposeStudioBotActionFactory.EP_NAME.extensionList) {
      if (StudioFlags.COMPOSE_PREVIEW_AI_AGENTS_DROPDOWN.get()) factory.previewAgentsDropDownAction()?.let { add(it) }
      else factory.previewAgentsActionGroup()?.let { addAll(it.getChildren(null).toList()) }
    }
  }

  private val cards = surface.models.map { model ->
    JLabel(model.name, surface.getSceneManager(model)!!.renderResult?.renderedImage?.copy?.let(::ImageIcon), JLabel.CENTER).apply {
      verticalTextPosition = JLabel.BOTTOM
      horizontalTextPosition = JLabel.CENTER
      addMouseListener(object : MouseAdapter() { override fun mouseClicked(e: MouseEvent) = select(model) })
    }
  }

  override val component: JComponent = object : JPanel(BorderLayout()), DataProvider {
    override fun getData(dataId: String) = if (dataId == DesignerDataKeys.DESIGN_SURFACE.name) surface else null
  }.apply {
    add(ActionManager.getInstance().createActionToolbar("ComposePreview", toolbar, true).component, BorderLayout.NORTH)
    add(JScrollPane(JPanel(FlowLayout(FlowLayout.LEFT, 8, 8)).apply { cards.forEach(::add) }), BorderLayout.CENTER)
  }

  init { surface.models.firstOrNull()?.let(::select) }

  private fun select(model: NlModel) {
    surface.selectionModel.primary = NlComponent(model)
    cards.forEachIndexed { i, c -> c.border = BorderFactory.createLineBorder(if (surface.models[i] === model) Color(0x3574F0) else Color(0, 0, 0, 0), 2) }
  }
}
