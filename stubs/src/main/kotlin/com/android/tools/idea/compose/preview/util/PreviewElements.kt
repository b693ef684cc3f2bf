// Stand-in for the host's preview element helpers: the file of a preview element.
package com.android.tools.idea.compose.preview.util

import com.android.tools.preview.PreviewElementInstance
import com.intellij.psi.PsiFile

fun PreviewElementInstance.getContainingFile(): PsiFile? = previewBody?.element?.containingFile
