/*
 * Registers a project converter under the id "remove-java-aware-configurations". The IDE's
 * conversion framework shows the user the description below and asks for a
 * JavaAwareConfigRemovalConverter to do the conversion.
 */
package com.android.tools.ndk.run;

import com.intellij.conversion.ConversionContext;
import com.intellij.conversion.ConverterProvider;
import com.intellij.conversion.ProjectConverter;

import org.jetbrains.annotations.NotNull;

public class JavaAwareConfigRemovalConverterProvider extends ConverterProvider {
  protected JavaAwareConfigRemovalConverterProvider() {
    // The id passed to the superclass is the fixed key this converter is registered under.
    super("remove-java-aware-configurations");
  }

  @NotNull
  @Override
  public String getConversionDescription() {
    return "The Java aware C++ debugger is unavailable as of Android Studio 2.3." +
           "  Consider trying the Dual debugger." +
           "<br>If this presents a problem, please let us know using the instructions at http://tools.android.com/filing-bugs";
  }

  @NotNull
  @Override
  public ProjectConverter createConverter(@NotNull ConversionContext context) {
    // A new converter is built on each call, and the context argument is not used.
    return new JavaAwareConfigRemovalConverter();
  }
}
