/*
 * Reports C/C++ language kinds to the CIDR language calculator for Gradle-built projects: it never
 * names an explicit language for a file, and it maps a file name to a language kind only when the
 * project builds with Gradle.
 */
package com.android.tools.ndk;

import com.android.tools.idea.gradle.project.GradleProjectInfo;
import com.android.tools.ndk.configuration.CxxResolveModuleConfigurationsKt;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.workspace.OCLanguageKindCalculatorHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Determines the C/C++ language kind from the file name for projects built with Gradle.
public class GradleLanguageKindCalculatorHelper implements OCLanguageKindCalculatorHelper {

  @Nullable
  @Override
  public OCLanguageKind getSpecifiedLanguage(@NotNull Project project, @NotNull VirtualFile file) {
    // Always null, whatever the project or file.
    return null;
  }

  @Nullable
  @Override
  public OCLanguageKind getLanguageByExtension(@NotNull Project project, @NotNull String name) {
    // Projects not built with Gradle get null here, so their file names are never examined.
    if (!GradleProjectInfo.getInstance(project).isBuildWithGradle()) {
      return null;
    }
    // The name-to-kind mapping is done by the module configuration helper, not by this class.
    return CxxResolveModuleConfigurationsKt.cxxLanguageKindFromFilename(name);
  }
}
