/*
 * A quick fix for the JNI parameters inspection that replaces the highlighted text with the
 * function name that toJniNativeMethodId builds from the given JVM method and the eraseArgs flag.
 */
package com.android.tools.ndk.jni.inspections

import com.android.tools.ndk.jni.model.JvmMethodInfo
import com.google.wireless.android.sdk.stats.JniInspectionEvent
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project

class SpecializeJniMethodNameFix constructor(private val jvmMethodInfo: JvmMethodInfo,
                                             private val eraseArgs: Boolean = false)
  : JniLocalQuickFix(JniInspectionEvent.JniInspectionType.PARAMETERS_INSPECTION_EVENT) {
  override fun getName(): String = "Specialize to ${jvmMethodInfo.description}"

  override fun getFamilyName(): String = "Specialize JNI function"


  override fun apply(project: Project, descriptor: ProblemDescriptor): Boolean {
    // Only the functionName of the built method id is used.
    return replaceAtHighlighted(
        descriptor,
        jvmMethodInfo.toJniNativeMethodId(eraseArgs).functionName
    )
  }
}
