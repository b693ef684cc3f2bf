// Stand-in for the host's external-system task settings: the tasks to run, the project folder and the script parameters.
package com.intellij.openapi.externalSystem.model.execution;

import java.util.ArrayList;
import java.util.List;

public class ExternalSystemTaskExecutionSettings {
  private List<String> taskNames = new ArrayList<>();
  private String externalProjectPath;
  private String scriptParameters;

  public List<String> getTaskNames() { return taskNames; }

  public void setTaskNames(List<String> taskNames) { this.taskNames = new ArrayList<>(taskNames); }

  public String getExternalProjectPath() { return externalProjectPath; }

  public void setExternalProjectPath(String externalProjectPath) { this.externalProjectPath = externalProjectPath; }

  public String getScriptParameters() { return scriptParameters; }

  public void setScriptParameters(String scriptParameters) { this.scriptParameters = scriptParameters; }
}
