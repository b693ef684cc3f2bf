// Stand-in for the host's ConfigurableWithId: a settings page with a fixed id.
package com.intellij.openapi.options;

public interface ConfigurableWithId extends Configurable { String getId(); }
