// Stand-in for the host's EditorTextField: a panel showing an editor (from the EditorFactory) on its document once it is shown.
package com.intellij.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import java.awt.BorderLayout;
import javax.swing.JPanel;

public class EditorTextField extends JPanel {
  private final Project project;
  private FileType fileType;
  private Document document;
  private Editor editor;
  private boolean viewer;
  private boolean oneLineMode = true;
  private final java.util.List<EditorSettingsProvider> settingsProviders = new java.util.ArrayList<>();

  public EditorTextField(Project project, FileType fileType) {
    super(new BorderLayout());
    this.project = project;
    this.fileType = fileType;
    document = EditorFactory.getInstance().createDocument("");
  }

  public Project getProject() { return project; }
  public Editor getEditor() { return editor; }
  public Document getDocument() { return document; }
  public void setDocument(Document document) { this.document = document; releaseEditor(); if (isDisplayable()) createEditor(); }
  public FileType getFileType() { return fileType; }
  /**
   * The file type is only stored here; the host's field uses it to highlight its editor.
   */
  public void setFileType(FileType fileType) { this.fileType = fileType; }
  public String getText() { return document.getText(); }
  public boolean isViewer() { return viewer; }
  public void setViewer(boolean viewer) { this.viewer = viewer; }
  public boolean isOneLineMode() { return oneLineMode; }
  /**
   * The flag is only stored here; the host's field makes its editor single-line when it is set.
   */
  public void setOneLineMode(boolean oneLineMode) { this.oneLineMode = oneLineMode; }
  public void setDisposedWith(Disposable parent) { Disposer.register(parent, this::releaseEditor); }
  /** Customizes each editor the field makes, once it is made. */
  public void addSettingsProvider(EditorSettingsProvider provider) { settingsProviders.add(provider); }

  /**
   * The editor is released here only by a new document or by disposal; the host's field also
   * releases it when removed from its parent.
   */
  @Override public void addNotify() { super.addNotify(); if (editor == null) createEditor(); }

  private void createEditor() {
    EditorFactory factory = EditorFactory.getInstance();
    editor = viewer ? factory.createViewer(document, project) : factory.createEditor(document, project);
    if (editor instanceof EditorEx) for (EditorSettingsProvider p : settingsProviders) p.customizeSettings((EditorEx) editor);
    add(editor.getComponent(), BorderLayout.CENTER);
    revalidate();
  }

  private void releaseEditor() {
    if (editor == null) return;
    remove(editor.getComponent());
    EditorFactory.getInstance().releaseEditor(editor);
    editor = null;
  }
}
