// Stand-in for the host's Android project system: the build system behind a project (type only).
package com.android.tools.idea.projectsystem

interface AndroidProjectSystem
