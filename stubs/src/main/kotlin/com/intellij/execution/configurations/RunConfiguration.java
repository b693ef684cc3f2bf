// Stand-in for the host's run configuration: what a Run or Debug starts, named, made by a factory of a configuration type.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;

public interface RunConfiguration {
  default String getName() { return ""; }

  default void setName(String name) {}

  default Project getProject() { return null; }

  default ConfigurationFactory getFactory() { return null; }

  /** What a run of this configuration with the executor starts; null when there is nothing to start. */
  default RunProfileState getState(Executor executor, ExecutionEnvironment environment) throws ExecutionException { return null; }
}
