/*
 * Settings page for the prompt library, offered only when the prompt-library flag is on. The UI
 * state is a pair: the edited template collection and an optional pending new template. isModified
 * compares that state with what PromptTemplatesManager loads, apply validates and saves it, and
 * reset pushes the loaded state back into the UI. createComponent makes a fresh Disposable for the
 * settings component, and disposeUIResources disposes it. In add-single-prompt mode the page is
 * titled for adding one prompt and is seeded with the given text.
 */
package com.android.studio.ml.templates.settings;

import com.android.studio.ml.SmlBundle;
import com.android.studio.ml.bot.StudioBotFlags;
import com.android.studio.ml.templates.PromptTemplate;
import com.android.studio.ml.templates.PromptTemplateScheme;
import com.android.studio.ml.templates.PromptTemplatesManager;
import com.android.studio.ml.templates.Templates;
import com.android.studio.ml.templates.ValidationError;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableProvider;
import com.intellij.openapi.options.ConfigurableWithId;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;

import kotlin.Pair;
import kotlin.Triple;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PromptTemplatesConfigurable extends ConfigurableProvider implements ConfigurableWithId, Configurable.VariableProjectAppLevel {

  private final Project project;
  private Disposable myDisposable;

  private PromptTemplatesSettingsComponent mySettingsComponent;
  private boolean addSinglePromptMode;


  public PromptTemplatesConfigurable(Project project) {
    this.project = project;
  }

  public static void addPromptAndOpenForEdit(Project project, String userPromptText) {
    ShowSettingsUtil util = ShowSettingsUtil.getInstance();
    PromptTemplatesConfigurable configurable = new PromptTemplatesConfigurable(project);
    configurable.addSinglePromptMode = true;
    // The callback relies on createComponent having already set mySettingsComponent, and it seeds
    // the new entry with userPromptText.
    util.editConfigurable(project, configurable, () -> configurable.mySettingsComponent.addNewFromTimeline(userPromptText));
  }

  @Nullable
  @Override
  public Configurable createConfigurable() {
    return canCreateConfigurable() ? this : null;

  }

  @Override
  public boolean canCreateConfigurable() {
    return StudioBotFlags.Companion.isPromptLibraryEnabled();
  }

  @Override
  public String getDisplayName() {
    return this.addSinglePromptMode ? SmlBundle.message("sml.studiobot.settings.prompt.templates.add.new") :
           SmlBundle.message("sml.studiobot.settings.prompt.templates.display.name");
  }

  @Nullable
  @Override
  public JComponent createComponent() {
    // A new Disposable for each component, held here until disposeUIResources disposes it.
    myDisposable  = Disposer.newDisposable();
    mySettingsComponent = new PromptTemplatesSettingsComponent(project, myDisposable, addSinglePromptMode);

    return mySettingsComponent.getPanel();
  }

  @NotNull
  @Override
  public @NonNls String getId() {
    return "prompt.templates.configurable";
  }

  @Override
  public boolean isProjectLevel() {
    // A null or default project makes the page application-level.
    return project != null && !project.isDefault();
  }

  @Override
  public boolean isModified() {
    // Before the UI exists there is nothing to compare, so the page reports no change.
    if (mySettingsComponent == null) {
      return false;
    }

    Templates persistedState = PromptTemplatesManager.getInstance(project).loadState();
    Pair<Templates, PromptTemplate> uiState = mySettingsComponent.getState();




    // A pending new template always counts as a change. Without one, the edited collection is
    // compared with the loaded one using equals.
    return uiState.getSecond() != null || !Objects.equals(uiState.getFirst(), persistedState);
  }

  @Override
  public void apply() throws com.intellij.openapi.options.ConfigurationException {
    Pair<Templates, PromptTemplate> uiState = mySettingsComponent.getState();
    // validate throws before anything is saved, so an invalid state leaves the stored templates
    // untouched.
    validate(uiState);

    Templates templates = uiState.getFirst();
    if (uiState.getSecond() != null) {
      PromptTemplate newTemplate = uiState.getSecond();
      // The pending template is added, under the scheme currently selected in the UI, to the
      // result of copy(), and that collection is what gets saved.
      templates = templates.copy();
      templates.add(mySettingsComponent.selectedScheme, newTemplate);
    }

    PromptTemplatesManager.getInstance(project).saveState(templates);
  }

  @Override
  public void reset() {
    Templates persistedState = PromptTemplatesManager.getInstance(project).loadState();
    mySettingsComponent.reset(persistedState);
  }

  @Override
  public void disposeUIResources() {
    if(myDisposable != null) {
      Disposer.dispose(myDisposable);
    }

    myDisposable = null;
    mySettingsComponent = null;
  }

  /**
   * A pending new template is checked only against the existing templates of the selected scheme.
   * Without one, each scheme's templates are checked among themselves, with an empty existing
   * list. Only one error is reported even when several are found.
   */
  private void validate(Pair<Templates, PromptTemplate> updatedState) throws com.intellij.openapi.options.ConfigurationException {
    List<Triple<PromptTemplate, PromptTemplateScheme, ValidationError>> invalidTemplates = new ArrayList<>();
    PromptTemplatesManager manager =  PromptTemplatesManager.getInstance(project);

    if (updatedState.getSecond() != null) {
      PromptTemplateScheme scheme = mySettingsComponent.selectedScheme;
      List<PromptTemplate> existingTemplates = updatedState.getFirst().getTemplates(scheme);

      invalidTemplates.addAll(
        manager.validate(List.of(updatedState.getSecond()), existingTemplates, scheme)
      );
    } else {
      for (PromptTemplateScheme scheme : PromptTemplateScheme.values()) {
        List<PromptTemplate> templates = updatedState.getFirst().getTemplates(scheme);
        invalidTemplates.addAll(
          PromptTemplatesManager.getInstance(project).validate(templates, List.of(), scheme)
        );
      }
    }

    if(!invalidTemplates.isEmpty()) {
      // The last entry collected is the one reported. With errors in two schemes, the one from the
      // scheme later in values() order wins.
      PromptTemplate itemWithError  = invalidTemplates.get(invalidTemplates.size() - 1).getFirst();
      PromptTemplateScheme scheme   = invalidTemplates.get(invalidTemplates.size() - 1).getSecond();
      ValidationError reason    = invalidTemplates.get(invalidTemplates.size() - 1).getThird();
      // The switch expression over the enum has no default, so a new ValidationError constant will
      // not compile until it is handled here.
      String errorString = switch (reason) {
        case EmptyName ->
          SmlBundle.message("sml.studiobot.settings.prompt.templates.error.empty.name");
        case EmptyPrompt ->
          SmlBundle.message("sml.studiobot.settings.prompt.templates.error.empty.prompt");
        case NameTooLong ->
          SmlBundle.message("sml.studiobot.settings.prompt.templates.error.name.too.long");
        case DuplicateName ->
          SmlBundle.message("sml.studiobot.settings.prompt.templates.error.duplicate.name", itemWithError.getName());
      };

      // Focus moves to the offending field before the exception is thrown, and the exception
      // carries the message to the settings dialog.
      mySettingsComponent.focusOnFieldWithError(scheme, itemWithError, reason);

      throw new com.intellij.openapi.options.ConfigurationException(errorString);
    }
  }
}
