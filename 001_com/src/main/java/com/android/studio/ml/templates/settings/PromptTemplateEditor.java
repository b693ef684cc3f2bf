/*
 * Builds a Swing panel for editing one prompt template: a name field, a highlighted text editor,
 * enable and slash-command checkboxes, and a read-only macro reference below them in a splitter.
 * Each control's listener writes its value straight into the bound PromptTemplate, so there is no
 * separate apply step here, and name edits are also passed on to registered ChangeListeners.
 * setTemplate binds a template, and once createComponent has built the controls, reset rebuilds
 * the text editor and refills the fields from it. reset and the focus helpers use the controls, so
 * createComponent must run first, and dispose releases the current editor.
 */
package com.android.studio.ml.templates.settings;

import com.android.studio.ml.ModelProvider;
import com.android.studio.ml.SmlBundle;
import com.android.studio.ml.TransformService;
import com.android.studio.ml.templates.PromptTemplate;
import com.android.studio.ml.templates.PromptTemplateMacros;
import com.intellij.ide.IdeBundle;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.EditorSettings;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.ex.util.LexerEditorHighlighter;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.fileTypes.FileTypes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Splitter;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.JBColor;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.HTMLEditorKitBuilder;
import com.intellij.util.ui.JBInsets;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.text.DefaultCaret;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PromptTemplateEditor implements Disposable {
  private final Project myProject;
  private JPanel myMainPanel;
  private Editor myTemplateEditor;
  private JTextField myNameField;
  private JCheckBox myEnabledCheckBox;
  private JCheckBox myEnabledInSlashCommandsCheckBox;
  private JPanel textEditorPanel;

  private PromptTemplate promptTemplate;

  /**
   * A copy-on-write list, so onNameChanged iterates a snapshot and listeners can be added or
   * removed while an event is being delivered.
   */
  private final List<ChangeListener> myChangeListeners = ContainerUtil.createLockFreeCopyOnWriteList();
  /**
   * Looked up once by the "ft" extension. If no file type is registered for it, createFile returns
   * null and the editor falls back to a plain document.
   */
  private final FileType myVelocityFileType;

  public PromptTemplateEditor(Project project) {
    myProject = project;
    myVelocityFileType = FileTypeManager.getInstance().getFileTypeByExtension("ft");
  }

  @Nullable
  public PromptTemplate getTemplate() {
    return promptTemplate;
  }

  /**
   * Before the panel exists, only the field is stored. Once the panel exists, reset rebuilds the
   * editor and the whole name is selected so that typing replaces it.
   */
  public void setTemplate(@Nullable PromptTemplate template) {
    promptTemplate = template;

    if(myMainPanel != null) {
      reset();
      myNameField.selectAll();
    }
  }

  /**
   * All controls start disabled and the editor is a read-only viewer. They become editable only
   * when reset runs with a non-null template.
   */
  public JComponent createComponent() {
    myMainPanel = new JPanel(new GridLayout(0, 1));

    myNameField = new JTextField();
    myNameField.setEnabled(false);

    myEnabledCheckBox = new JCheckBox(SmlBundle.message("sml.studiobot.settings.prompt.templates.enabled"));
    myEnabledCheckBox.setEnabled(false);

    myEnabledInSlashCommandsCheckBox = new JCheckBox(SmlBundle.message("sml.studiobot.settings.prompt.templates.enabled.in.slash.commands"));
    myEnabledInSlashCommandsCheckBox.setEnabled(false);

    // A viewer whose text is the current template's text, or empty when no template is bound.
    myTemplateEditor = createEditor(null, true);

    JPanel namePanel = new JPanel(new GridBagLayout());
    namePanel.setBorder(JBUI.Borders.emptyBottom(3));

    JLabel label = new JLabel(IdeBundle.message("label.name"));

    label.setLabelFor(myNameField);
    namePanel.add(label, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, JBInsets.emptyInsets(), 0, 0));
    namePanel.add(myNameField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, JBUI.insets(0, 3), 0, 0));

    textEditorPanel = new JPanel(new GridLayout(0, 1));
    textEditorPanel.add(myTemplateEditor.getComponent());

    JPanel southPanel = new JPanel(new GridLayout(0, 1, 0, 5));
    southPanel.add(myEnabledCheckBox);
    // The slash-command checkbox is always created and kept in sync by reset. It is added to the
    // layout only when the active model's transform service supports custom slash commands.
    TransformService transformService = ModelProvider.Companion.activeModelProvider().getTransformService();
    if (transformService.supportsFeature(TransformService.Feature.CUSTOM_SLASH_COMMAND)) {
      southPanel.add(myEnabledInSlashCommandsCheckBox);
    }

    JPanel editorPanel = new JPanel(new BorderLayout(0, 5));
    editorPanel.add(namePanel, BorderLayout.NORTH);
    editorPanel.add(textEditorPanel, BorderLayout.CENTER);
    editorPanel.add(southPanel, BorderLayout.SOUTH);

    JEditorPane descriptionComponent = new JEditorPane();
    descriptionComponent.setEditorKit(HTMLEditorKitBuilder.simple());
    descriptionComponent.setText(PromptTemplateMacros.INSTANCE.getDescriptionHtml());
    descriptionComponent.setEditable(false);

    // A caret that is never visible, so the read-only HTML description shows no blinking cursor.
    descriptionComponent.setCaret(new DefaultCaret() {
      @Override
      public boolean isVisible() {
        return false;
      }
    });
    descriptionComponent.setBackground(JBColor.PanelBackground);

    // true stacks the two parts vertically. 0.7 gives the editor part 70% of the height and the
    // macro description the rest.
    Splitter mySplitter = new Splitter(true, 0.7f);
    mySplitter.setFirstComponent(editorPanel);
    mySplitter.setSecondComponent(ScrollPaneFactory.createScrollPane(descriptionComponent, true));

    myMainPanel.add(mySplitter);

    // reset also fires this listener through setText, so loading a template calls setName with its
    // own name and notifies listeners. With no template bound, the null check stops setText("")
    // from writing anywhere.
    myNameField.getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(@NotNull DocumentEvent e) {
        if(promptTemplate != null) {
          promptTemplate.setName(myNameField.getText());
          onNameChanged();
        }
      }
    });

    // setSelected in reset triggers this listener too, writing back the value just read from the
    // template.
    myEnabledCheckBox.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        if(promptTemplate != null) {
          promptTemplate.setEnabled(myEnabledCheckBox.isSelected());
        }
      }
    });

    myEnabledInSlashCommandsCheckBox.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        if(promptTemplate != null) {
          promptTemplate.setShowInSlashCommands(myEnabledInSlashCommandsCheckBox.isSelected());
        }
      }
    });

    myMainPanel.setPreferredSize(JBUI.size(400, 300));
    myMainPanel.revalidate();
    myMainPanel.repaint();
    return myMainPanel;
  }

  /**
   * viewer true gives a read-only viewer and false an editable editor. In both cases the document
   * listener copies the full text into the bound template, and the placeholder shows while the
   * text is empty.
   */
  private Editor createEditor(@Nullable final PsiFile psiFile,
                              final Boolean viewer) {
    final EditorFactory editorFactory = EditorFactory.getInstance();
    final Document doc = createDocument(psiFile);
    final Editor editor = viewer ? editorFactory.createViewer(doc, myProject) : editorFactory.createEditor(doc, myProject);

    final EditorSettings editorSettings = editor.getSettings();
    editorSettings.setVirtualSpace(false);
    editorSettings.setLineMarkerAreaShown(false);
    editorSettings.setIndentGuidesShown(false);
    editorSettings.setLineNumbersShown(false);
    editorSettings.setFoldingOutlineShown(false);
    editorSettings.setAdditionalColumnsCount(3);
    editorSettings.setAdditionalLinesCount(3);
    editorSettings.setCaretRowShown(false);
    editorSettings.setUseSoftWraps(true);
    editorSettings.setPaintSoftWraps(true);

    ((EditorEx)editor).setHighlighter(createHighlighter());

    // Reads the promptTemplate field when the event fires, so the text goes to whichever template
    // is bound at that moment, not the one bound when the editor was made.
    editor.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void documentChanged(@NotNull com.intellij.openapi.editor.event.DocumentEvent event) {
        if(promptTemplate != null) {
          promptTemplate.setText(editor.getDocument().getText());
        }
      }
    });

    ((EditorEx)editor).setPlaceholder("Explain this code: $SELECTION");
    return editor;
  }

  /**
   * Uses the PSI file's document when a file is given and has one. Otherwise it makes a
   * free-standing document seeded with the template text, or with "" when no template is bound.
   */
  @NotNull
  private Document createDocument(@Nullable final PsiFile psiFile) {
    final Document document =
      psiFile != null ? PsiDocumentManager.getInstance(psiFile.getProject()).getDocument(psiFile) : null;
    return document != null
           ? document
           : EditorFactory.getInstance().createDocument(promptTemplate == null ? "" : promptTemplate.getText());
  }

  /**
   * Sends one event, with this editor as its source, to every registered listener in list order.
   */
  private void onNameChanged() {
    final ChangeEvent changeEvent = new ChangeEvent(this);
    for (ChangeListener changeListener : myChangeListeners) {
      changeListener.stateChanged(changeEvent);
    }
  }

  /**
   * Adding the same listener twice has no effect, so it receives each event only once.
   */
  void addChangeListener(@NotNull ChangeListener changeListener) {
    if (!myChangeListeners.contains(changeListener)) {
      myChangeListeners.add(changeListener);
    }
  }

  void removeChangeListener(ChangeListener changeListener) {myChangeListeners.remove(changeListener);}

  /**
   * Every editor made by EditorFactory has to be released, so the old one goes first. A null
   * template then gives a cleared, disabled, read-only form, and a non-null one gives an editable
   * form filled from it. Finally the new editor's component replaces the old one.
   */
  public void reset() {
    EditorFactory.getInstance().releaseEditor(myTemplateEditor);

    if(promptTemplate == null) {
      myTemplateEditor = createEditor(null, true);
      myNameField.setText("");
      myNameField.setEnabled(false);
      myEnabledCheckBox.setSelected(false);
      myEnabledCheckBox.setEnabled(false);
      myEnabledInSlashCommandsCheckBox.setSelected(false);
      myEnabledInSlashCommandsCheckBox.setEnabled(false);
    } else {
      // createFile may return null; createDocument then falls back to a plain document with the
      // same text.
      myTemplateEditor = createEditor(createFile(promptTemplate.getText(), promptTemplate.getName()), false);
      myNameField.setText(promptTemplate.getName());
      myNameField.setEnabled(true);
      myEnabledCheckBox.setSelected(promptTemplate.getEnabled());
      myEnabledCheckBox.setEnabled(true);
      myEnabledInSlashCommandsCheckBox.setSelected(promptTemplate.getShowInSlashCommands());
      myEnabledInSlashCommandsCheckBox.setEnabled(true);
    }

    myTemplateEditor.getContentComponent().setFocusable(true);
    myTemplateEditor.getContentComponent().setFocusCycleRoot(false);
    // Swaps in the new editor's component; revalidate and repaint make the change show on screen.
    textEditorPanel.removeAll();
    textEditorPanel.add(myTemplateEditor.getComponent());
    textEditorPanel.revalidate();
    textEditorPanel.repaint();
  }

  /**
   * Returns null when the "ft" type is unknown. Otherwise a template named Explain becomes a light
   * file named Explain.txt.ft that holds the text.
   */
  @Nullable
  private PsiFile createFile(final String text, final String name) {
    FileType fileType = myVelocityFileType;
    if (fileType == FileTypes.UNKNOWN) {
      return null;
    }
    else {
      return PsiFileFactory.getInstance(myProject).createFileFromText(name + ".txt.ft", fileType, text, 0L, true);
    }
  }

  /**
   * Nulling the panel makes later setTemplate calls store the template without calling reset on
   * released controls.
   */
  @Override
  public void dispose() {
    myMainPanel = null;

    if (myTemplateEditor != null) {
      EditorFactory.getInstance().releaseEditor(myTemplateEditor);
      myTemplateEditor = null;
    }
  }

  /**
   * Lexer-based highlighting driven by PromptTemplateHighlighter and the global color scheme, so
   * macro tokens get the template variable color.
   */
  private EditorHighlighter createHighlighter() {
    final EditorColorsScheme scheme = EditorColorsManager.getInstance().getGlobalScheme();
    return new LexerEditorHighlighter(PromptTemplateHighlighter.createNew(), scheme);
  }

  /**
   * Selecting first means typing replaces the name. The focus request waits until pending focus
   * changes have settled.
   */
  void focusToNameField() {
    myNameField.selectAll();
    IdeFocusManager.getGlobalInstance().doWhenFocusSettlesDown(() -> IdeFocusManager.getGlobalInstance().requestFocus(myNameField, true));
  }

  void focusToTextField() {
    IdeFocusManager.getGlobalInstance().doWhenFocusSettlesDown(() -> IdeFocusManager.getGlobalInstance().requestFocus(myTemplateEditor.getContentComponent(), true));
  }
}
