package com.google.aiplugin.agents

import com.intellij.openapi.project.Project

/** What one run of an agent is for. */
class InvocationContext(val project: Project)
