package com.android.tools.ndk.jni.model

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiMethod
import com.intellij.psi.util.ClassUtil
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.psiUtil.getStrictParentOfType

/** A method that a JNI function stands for, or that a call names. */
sealed class MethodInfo {
  companion object {
    /** The JVM method that [element] declares (a Java method or a Kotlin function); null for anything else. */
    @JvmStatic
    fun fromPsiElement(element: PsiElement?): MethodInfo? = when (element) {
      is KtNamedFunction -> element.name?.let { fromKotlin(element, it) }
      is PsiMethod -> element.containingClass?.let { ClassUtil.getJVMClassName(it) ?: it.qualifiedName }?.let { c ->
        val file = element.containingFile as? PsiJavaFile
        val types = element.parameterList.parameters.map { it.typeElement?.text.orEmpty() }
        JvmMethodInfo(c, element.name, types.map { javaDescriptor(file, it) }, types)
      }
      else -> null
    }

    private fun fromKotlin(function: KtNamedFunction, name: String): JvmMethodInfo {
      val file = function.containingKtFile
      val owners = generateSequence(function.getStrictParentOfType<KtClassOrObject>()) { it.getStrictParentOfType<KtClassOrObject>() }.toList()
      val className = qualify(file, if (owners.isEmpty()) file.name.removeSuffix(".kt").replaceFirstChar { it.uppercase() } + "Kt"
                                    else owners.reversed().joinToString("$") { it.name.orEmpty() })
      val types = function.valueParameters.map { it.typeReference?.text.orEmpty() }
      return JvmMethodInfo(className, name, types.map { kotlinDescriptor(file, it) }, types)
    }

    private fun qualify(file: KtFile, name: String) = file.packageFqName.asString().let { if (it.isEmpty()) name else "$it.$name" }

    /** The descriptor of a Java type as written (the PSI's types would need the classes resolved). */
    private fun javaDescriptor(file: PsiJavaFile?, typeText: String): String {
      val text = typeText.replace(Regex("@[\\w.]+\\s*"), "").replace(Regex("<.*>"), "").replace("...", "[]").replace(" ", "")
      if (text.endsWith("[]")) return "[" + javaDescriptor(file, text.removeSuffix("[]"))
      return PRIMITIVES[text] ?: ("L" + javaClassName(file, text).replace('.', '/') + ";")
    }

    /** A class named as written: qualified, imported by name, in `java.lang`, else in the file's package. */
    private fun javaClassName(file: PsiJavaFile?, name: String): String = when {
      '.' in name || file == null -> name
      else -> file.importList?.importStatements?.firstNotNullOfOrNull { it.qualifiedName?.takeIf { q -> q.endsWith(".$name") } }
              ?: "java.lang.$name".takeIf { runCatching { Class.forName(it, false, null) }.isSuccess }
              ?: file.packageName.let { if (it.isEmpty()) name else "$it.$name" }
    }

    private fun kotlinDescriptor(file: KtFile, typeText: String): String {
      val nullable = typeText.endsWith("?")
      val type = typeText.removeSuffix("?").substringBefore('<').trim()
      KOTLIN_PRIMITIVES[type]?.let { return if (nullable) "Ljava/lang/${BOXES.getValue(it)};" else it }
      KOTLIN_PRIMITIVES[type.removeSuffix("Array")]?.takeIf { type.endsWith("Array") && type != "Array" }?.let { return "[$it" }
      // An array's elements are objects: a primitive element type is boxed.
      if (type == "Array") return "[" + kotlinDescriptor(file, typeText.substringAfter('<').substringBeforeLast('>').removePrefix("out ").trim().removeSuffix("?") + "?")
      val className = KOTLIN_CLASSES[type] ?: type.takeIf { '.' in it }
                      ?: file.importDirectives.firstOrNull { it.importedFqName?.shortName()?.asString() == type }?.importedFqName?.asString()
                      ?: qualify(file, type)
      return "L" + className.replace('.', '/') + ";"
    }

    private val PRIMITIVES = mapOf("int" to "I", "long" to "J", "short" to "S", "byte" to "B", "char" to "C", "boolean" to "Z", "float" to "F", "double" to "D", "void" to "V")
    private val KOTLIN_PRIMITIVES = mapOf("Int" to "I", "Long" to "J", "Short" to "S", "Byte" to "B", "Char" to "C", "Boolean" to "Z", "Float" to "F", "Double" to "D")
    private val BOXES = mapOf("I" to "Integer", "J" to "Long", "S" to "Short", "B" to "Byte", "C" to "Character", "Z" to "Boolean", "F" to "Float", "D" to "Double")
    private val KOTLIN_CLASSES = mapOf("String" to "java.lang.String", "Any" to "java.lang.Object", "CharSequence" to "java.lang.CharSequence")
  }
}

/** A JVM method: its class's binary name, its name, and its parameters as type descriptors and as written. */
data class JvmMethodInfo(val className: String, val methodName: String, val parameterDescriptors: List<String>,
                         val parameterTypes: List<String>) : MethodInfo() {
  val description: String get() = "${className.substringAfterLast('.')}.$methodName(${parameterTypes.joinToString(", ")})"

  /** The name of the native function that implements this method: the short form, or with [eraseArgs] false the overloaded form with its arguments. */
  fun toJniNativeMethodId(eraseArgs: Boolean): JniNativeMethodId {
    val name = "Java_" + mangle(className.replace('.', '/')) + "_" + mangle(methodName)
    return JniNativeMethodId(if (eraseArgs) name else name + "__" + mangle(parameterDescriptors.joinToString("")))
  }

  private fun mangle(s: String) = buildString {
    for (c in s) append(when (c) {
      '/' -> "_"
      '_' -> "_1"
      ';' -> "_2"
      '[' -> "_3"
      in 'a'..'z', in 'A'..'Z', in '0'..'9' -> c.toString()
      else -> "_0%04x".format(c.code)
    })
  }
}

data class JniNativeMethodId(val functionName: String)
