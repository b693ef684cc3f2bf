// Stand-in for the host's run manager: the project's run configurations, kept for the session, and the selected one.
package com.intellij.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Service(Service.Level.PROJECT)
public final class RunManager {
  private final Project project;
  private final List<RunnerAndConfigurationSettings> settings = new CopyOnWriteArrayList<>();
  private volatile RunnerAndConfigurationSettings selected;

  public RunManager(Project project) { this.project = project; }

  public static RunManager getInstance(Project project) { return project.getService(RunManager.class); }

  public List<RunnerAndConfigurationSettings> getAllSettings() { return List.copyOf(settings); }

  public RunnerAndConfigurationSettings getSelectedConfiguration() { return selected; }

  public void setSelectedConfiguration(RunnerAndConfigurationSettings configuration) { selected = configuration; }

  /** A new configuration of the factory's type, named [name]; it is not among the project's until added. */
  public RunnerAndConfigurationSettings createConfiguration(String name, ConfigurationFactory factory) {
    RunConfiguration configuration = factory.createTemplateConfiguration(project);
    configuration.setName(name);
    return new RunnerAndConfigurationSettingsImpl(configuration);
  }

  /** Adds the configuration to the project's; the first one added is selected. */
  public void addConfiguration(RunnerAndConfigurationSettings configuration) {
    settings.add(configuration);
    if (selected == null) selected = configuration;
  }
}
