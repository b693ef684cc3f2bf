// Stand-in for the host's run configuration (type only).
package com.intellij.execution.configurations

interface RunConfiguration
