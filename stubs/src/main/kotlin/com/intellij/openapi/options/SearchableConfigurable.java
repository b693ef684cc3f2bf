// Stand-in for the host's SearchableConfigurable: a settings page found by its id.
package com.intellij.openapi.options;

public interface SearchableConfigurable extends ConfigurableWithId {}
