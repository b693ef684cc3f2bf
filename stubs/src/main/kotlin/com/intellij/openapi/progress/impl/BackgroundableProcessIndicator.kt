// Stand-in for the host's background task progress: an indicator that the host does not show, cancelled by its cancel().
package com.intellij.openapi.progress.impl

import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.Project

class BackgroundableProcessIndicator(project: Project?, title: String, cancelText: String?, backgroundStopTooltip: String?, cancellable: Boolean) : EmptyProgressIndicator()
