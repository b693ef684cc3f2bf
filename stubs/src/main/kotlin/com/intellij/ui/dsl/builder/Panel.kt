// Stand-in for the host's settings-form builder type; callers only pass it on.
package com.intellij.ui.dsl.builder

interface Panel
