// Stand-in for the host's preview element instance: the body of the preview function it shows.
package com.android.tools.preview

import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer

class PreviewElementInstance(val previewBody: SmartPsiElementPointer<PsiElement>?)
