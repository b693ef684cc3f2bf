// Stand-in for the host's smart pointer shortcut, over the core's pointer manager.
package com.intellij.psi

fun <E : PsiElement> E.createSmartPointer(): SmartPsiElementPointer<E> = SmartPointerManager.createPointer(this)
