/*
 * Builds a settings panel for editing prompt templates grouped by scheme: a scheme selector on
 * top, a template list with add, remove and duplicate actions, and an editor. Picking a scheme
 * reloads the list from the shared Templates state, picking a list entry loads it into the editor,
 * and editor changes make the list refresh. reset must supply the state before anything that
 * creates templates runs. In single-prompt mode only the scheme selector and editor are shown, the
 * list is never filled, and addNewFromTimeline keeps its template apart from the state so that
 * getState can return it.
 */
package com.android.studio.ml.templates.settings;

import com.android.studio.ml.SmlBundle;
import com.android.studio.ml.templates.PromptTemplate;
import com.android.studio.ml.templates.PromptTemplateScheme;
import com.android.studio.ml.templates.Templates;
import com.android.studio.ml.templates.ValidationError;
import com.android.studio.ml.util.TruncateKt;
import com.intellij.icons.AllIcons;
import com.intellij.ide.IdeBundle;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonShortcuts;
import com.intellij.openapi.actionSystem.CommonShortcutsCompat;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Splitter;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.border.CustomLineBorder;
import com.intellij.ui.scale.JBUIScale;
import com.intellij.util.PlatformIcons;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PromptTemplatesSettingsComponent {

    private final @NotNull Project myProject;
    private final @NotNull JPanel myMainPanel;
    private final @NotNull PromptTemplatesSchemePanel mySchemesPanel;
    private final @NotNull PromptTemplatesList myTemplatesList;
    private final PromptTemplateEditor editor;
    private final boolean addSinglePromptMode;
    /**
     * Null until reset is called. onSchemeChanged skips the list while it is null, but
     * createTemplate reads it directly.
     */
    private Templates state;
    /**
     * Set to IDE by reset and changed by the scheme panel callback. New, cloned and removed
     * templates act on this scheme.
     */
    PromptTemplateScheme selectedScheme;
    /**
     * Set only by addNewFromTimeline. It is not added to the state; getState hands it back
     * alongside the state.
     */
    private PromptTemplate newTemplate;

    public PromptTemplatesSettingsComponent(@NotNull Project project, @NotNull Disposable parentDisposable, boolean addSinglePromptMode) {
        myProject = project;
        this.addSinglePromptMode = addSinglePromptMode;

        // Selection changes in the list call back here. The null check in
        // updateEditorWithSelectedTemplate covers callbacks that arrive before the editor field is
        // assigned below.
        myTemplatesList = new PromptTemplatesList(this::updateEditorWithSelectedTemplate);

        mySchemesPanel = new PromptTemplatesSchemePanel(this::onSchemeChanged);
        mySchemesPanel.setBorder(JBUI.Borders.empty(5, 10, 0, 10));
        mySchemesPanel.resetSchemes(List.of(PromptTemplateScheme.values()));
        myMainPanel =  new JPanel(new BorderLayout());
        myMainPanel.add(mySchemesPanel, BorderLayout.NORTH);

        JPanel leftPanel = new JPanel(new CardLayout());
        leftPanel.add(ScrollPaneFactory.createScrollPane(myTemplatesList.getComponent(), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), "Prompt Templates");

        this.editor = new PromptTemplateEditor(project);
        editor.addChangeListener(e -> onEditorChanged());
        // Ties the editor's lifetime to the parent, so it is disposed along with the settings
        // page.
        Disposer.register(parentDisposable, editor);
        JComponent editorComponent = editor.createComponent();
        editorComponent.setBorder(JBUI.Borders.empty(10, 0, 10, 10));

        RemoveAction removeAction = new RemoveAction();
        CloneAction cloneAction = new CloneAction();

        // A separate AddAction instance gives the list the Insert shortcut; the toolbar gets its
        // own instance below.
        new AddAction().registerCustomShortcutSet(CommonShortcutsCompat.getInsert(), myTemplatesList.getComponent());
        removeAction.registerCustomShortcutSet(CommonShortcuts.getDelete(), myTemplatesList.getComponent());
        ActionToolbar
                toolbar =
                ActionManager.getInstance()
                        .createActionToolbar("FileTemplatesConfigurable",
                                new DefaultActionGroup(new AddAction(), removeAction, cloneAction), true);
        // Toolbar actions take their context from the left panel that holds the list.
        toolbar.setTargetComponent(leftPanel);

        JComponent toolBar = toolbar.getComponent();
        toolBar.setBorder(new CustomLineBorder(1,1,0,1));
        JPanel leftPanelWrapper = new JPanel(new BorderLayout());
        leftPanelWrapper.setBorder(JBUI.Borders.empty(10, 10, 10, 0));
        leftPanelWrapper.add(BorderLayout.NORTH, toolBar);
        leftPanelWrapper.add(BorderLayout.CENTER, leftPanel);

        // In single-prompt mode the list and toolbar are built but never added, so the editor
        // fills the centre.
        if (addSinglePromptMode) {
            myMainPanel.add(editorComponent, BorderLayout.CENTER);
        } else {
            JPanel centerPanel = new JPanel(new BorderLayout());
            Splitter splitter = new Splitter(false, 0.3f);
            splitter.setDividerWidth(JBUIScale.scale(10));
            splitter.setFirstComponent(leftPanelWrapper);
            splitter.setSecondComponent(editorComponent);

            centerPanel.add(splitter, BorderLayout.CENTER);
            myMainPanel.add(centerPanel, BorderLayout.CENTER);
        }
    }

    public static int MAX_SUGGESTED_NAME_LENGTH = 60;
    public static int MIN_SUGGESTED_NAME_LENGTH = 5;

    /**
     * Uses the first line of the text, trimmed. A line over 60 chars is cut at the last space at
     * or before index 60, but only if that space is past index 5. For example, a 70-char line with
     * its last such space at 52 becomes the first 52 chars. A single 70-char word has no usable
     * space and is truncated to 60 with an ellipsis. "{0}" is appended as the slot for
     * uniqueNameCandidate.
     */
    @SuppressWarnings("SpellCheckingInspection")
    public static String suggestName(String text) {
        try {
            text = text.split("\n")[0].trim();
            if (text.length() > MAX_SUGGESTED_NAME_LENGTH) {
                int truncateAt = text.lastIndexOf(' ', MAX_SUGGESTED_NAME_LENGTH);
                if (truncateAt > MIN_SUGGESTED_NAME_LENGTH) {
                    text = text.substring(0, truncateAt).trim();
                }
            }
            if (text.length() > MAX_SUGGESTED_NAME_LENGTH) {
                text = TruncateKt.truncate(text, MAX_SUGGESTED_NAME_LENGTH, '\u2026');
            }
            return text + "{0}";
        } catch (Exception ignored) {
            return "Unnamed{0}";
        }
    }

    /**
     * The name is made unique within the current scheme, and the editor shows the template, but it
     * is not added to the state.
     */
    public void addNewFromTimeline(@NotNull String prompt) {
        newTemplate = createTemplate(suggestName(prompt), selectedScheme);
        newTemplate.setText(prompt);
        editor.setTemplate(newTemplate);
        editor.focusToNameField();
    }

    public JComponent getPanel() {
        return myMainPanel;
    }

    /**
     * Always goes back to the IDE scheme and clears the editor before the list is reloaded for
     * that scheme.
     */
    public void reset(@NotNull Templates state) {
        this.state = state;
        selectedScheme = PromptTemplateScheme.IDE;
        editor.setTemplate(null);
        mySchemesPanel.selectScheme(selectedScheme);
        onStateChanged();
    }

    Pair<Templates, PromptTemplate> getState() {
        return new Pair<>(state, newTemplate);
    }

    private void onStateChanged() {
        onSchemeChanged(selectedScheme);
    }

    /**
     * The scheme is recorded even when the list is not refreshed, so later adds and removes target
     * it.
     */
    private void onSchemeChanged(@NotNull PromptTemplateScheme newScheme) {
        selectedScheme = newScheme;
        if (state == null || addSinglePromptMode) return;
        myTemplatesList.init(state.getTemplates(selectedScheme));
    }

    private void onEditorChanged() {
        myTemplatesList.onStateChange();
    }

    private void updateEditorWithSelectedTemplate() {
        if (editor == null) return;

        final PromptTemplate selectedValue = getSelectedTemplate();
        final PromptTemplate prevTemplate = editor.getTemplate();
        // Compares references, so the editor is reloaded only when a different template object is
        // selected.
        if (prevTemplate != selectedValue) {
            editor.setTemplate(selectedValue);
        }
    }

    /**
     * In list mode the failing template's scheme and entry are selected first. The focus moves are
     * queued with invokeLater so they run after pending UI events. EmptyPrompt focuses the text
     * field; every other reason focuses the name field.
     */
    void focusOnFieldWithError(PromptTemplateScheme scheme, PromptTemplate template, ValidationError reason) {
        if (!addSinglePromptMode) {
            mySchemesPanel.selectScheme(scheme);
            myTemplatesList.selectTemplate(template);
            onStateChanged();
        }

        if (reason == ValidationError.EmptyPrompt) {
            ApplicationManager.getApplication().invokeLater(editor::focusToTextField);
        } else {
            ApplicationManager.getApplication().invokeLater(editor::focusToNameField);
        }
    }

    /**
     * Uniqueness is checked only against names in the given scheme.
     */
    private PromptTemplate createTemplate(String nameTemplate, PromptTemplateScheme scheme) {
        Set<String> existingNames = state.getTemplates(scheme).stream().map(PromptTemplate::getName).collect(Collectors.toSet());
        var nameCandidate = uniqueNameCandidate(nameTemplate, existingNames);
        return state.newPromptTemplate(nameCandidate, true);
    }

    /**
     * The "{0}" slot is first removed, then filled with " 1" to " 99" until a free name appears.
     * For example, "Unnamed{0}" with "Unnamed" and "Unnamed 1" taken gives "Unnamed 2", and
     * "Copy{0} of A" gives "Copy of A" or "Copy 1 of A".
     */
    public static String uniqueNameCandidate(String nameTemplate, Set<String> existingNames) {
        var nameCandidate = nameTemplate.replace("{0}", "");
        if (!existingNames.contains(nameCandidate)) return nameCandidate;

        for (int i = 1; i < 100; i++) {
            nameCandidate = nameTemplate.replace("{0}", " " + i);
            if (!existingNames.contains(nameCandidate)) return nameCandidate;
        }
        // If all 99 numbered names are taken, the bare name is returned even though it is already
        // in use. A template without "{0}" always returns unchanged.
        return nameTemplate.replace("{0}", "");
    }

    @Nullable
    private PromptTemplate getSelectedTemplate() {
        return myTemplatesList == null ? null : myTemplatesList.getSelectedTemplate();
    }


    private class RemoveAction extends DumbAwareAction {
        public RemoveAction() {
            super(IdeBundle.message("default.icons.remove.text"), null, AllIcons.General.Remove);
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            final PromptTemplate selectedTemplate = getSelectedTemplate();
            if (selectedTemplate == null) return;

            // The index is read before removal so the same position can be selected again, which
            // moves the selection to the entry that followed.
            final int selectedIndex = myTemplatesList.getSelectedIndex();

            state.remove(selectedScheme, selectedTemplate);

            onStateChanged();
            myTemplatesList.setSelectedIndex(selectedIndex);
        }

        @Override
        public void update(@NotNull AnActionEvent e) {
            e.getPresentation().setEnabled(getSelectedTemplate() != null);
        }

        /**
         * Runs update on the UI thread because it reads the Swing list's selection.
         */
        @Override
        public @NotNull ActionUpdateThread getActionUpdateThread() {
            return ActionUpdateThread.EDT;
        }
    }

    private class AddAction extends DumbAwareAction {
        public AddAction() {
            super(IdeBundle.message("default.icons.add.text"), null, AllIcons.General.Add);
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            // This local template is added to the state, unlike the field of the same name set by
            // addNewFromTimeline.
            PromptTemplate newTemplate = createTemplate("Unnamed{0}", selectedScheme);
            state.add(selectedScheme, newTemplate);

            // The list is reloaded from the state before selectTemplate, so the new entry exists
            // to be selected. Selecting it loads it into the editor.
            onStateChanged();
            myTemplatesList.selectTemplate(newTemplate);
            editor.focusToNameField();
        }
    }

    private class CloneAction extends DumbAwareAction {
        public CloneAction() {
            super(SmlBundle.message("sml.studiobot.settings.prompt.templates.duplicate.template"), null, PlatformIcons.COPY_ICON);
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            var selected = getSelectedTemplate();
            if (selected == null) return;

            // The name becomes "Copy of <name>", then "Copy 1 of <name>" and so on. The text and
            // enabled flag are copied from the selected template.
            PromptTemplate newTemplate = createTemplate("Copy{0} of " + selected.getName(), selectedScheme);
            newTemplate.setText(selected.getText());
            newTemplate.setEnabled(selected.getEnabled());
            state.add(selectedScheme, newTemplate);

            onStateChanged();
            myTemplatesList.selectTemplate(newTemplate);
            editor.focusToNameField();
        }

        @Override
        public void update(@NotNull AnActionEvent e) {
            e.getPresentation().setEnabled(getSelectedTemplate() != null);
        }

        @Override
        public @NotNull ActionUpdateThread getActionUpdateThread() {
            return ActionUpdateThread.EDT;
        }
    }
}
