// Stand-in for the core's mock project: the core's copy has no base path, so this one, whose base path and name come from its
// base folder, comes first on the class path.
package com.intellij.mock;

import com.intellij.diagnostic.ActivityCategory;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.VirtualFile;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.SupervisorKt;
import org.picocontainer.PicoContainer;

public class MockProject extends MockComponentManager implements Project {
  private VirtualFile myBaseDir;
  private CoroutineScope myScope;

  public MockProject(PicoContainer parent, Disposable parentDisposable) {
    super(parent, parentDisposable);
  }

  public void setBaseDir(VirtualFile baseDir) { myBaseDir = baseDir; }
  @Override public Condition<?> getDisposed() { return o -> isDisposed(); }
  @Override public boolean isOpen() { return !isDisposed(); }
  @Override public boolean isInitialized() { return true; }
  @Override public synchronized CoroutineScope getCoroutineScope() {
    if (myScope == null) myScope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null));
    return myScope;
  }
  @Override public ComponentManager getActualComponentManager() { return this; }
  @Override public VirtualFile getProjectFile() { return null; }
  @Override public String getName() { return myBaseDir == null ? "" : myBaseDir.getName(); }
  /**
   * Here the hash is just the name, so projects in folders of the same name share it; IntelliJ's
   * projects add a hash of their location to the name.
   */
  @Override public String getLocationHash() { return getName(); }
  @Override public String getProjectFilePath() { return null; }
  @Override public VirtualFile getWorkspaceFile() { return null; }
  @Override public VirtualFile getBaseDir() { return myBaseDir; }
  @Override public String getBasePath() { return myBaseDir == null ? null : myBaseDir.getPath(); }
  @Override public void save() { }
  @Override public final ActivityCategory getActivityCategory(boolean isExtension) {
    return isExtension ? ActivityCategory.PROJECT_EXTENSION : ActivityCategory.PROJECT_SERVICE;
  }
}
