// Stand-in for the host's run configuration factory: makes the configurations of its type.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

public abstract class ConfigurationFactory {
  private final ConfigurationType type;

  protected ConfigurationFactory(ConfigurationType type) { this.type = type; }

  public ConfigurationType getType() { return type; }

  public String getId() { return type.getId(); }

  public String getName() { return type.getDisplayName(); }

  public abstract RunConfiguration createTemplateConfiguration(Project project);
}
