package com.google.aiplugin.agents.tools

import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Tool
import kotlin.jvm.java
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.primaryConstructor

fun <T: Any> Tool<T>.getArgKlass(): KClass<T> {
  // Only direct supertypes are searched, so a tool that reaches Tool through an intermediate class
  // hits this error.
  val dataType = this::class.supertypes.firstOrNull { it.classifier == Tool::class }
                 ?: error("Cannot find Tool supertype")
  val typeArgument = dataType.arguments.first().type ?: error("Cannot find type argument for Tool")
  @Suppress("UNCHECKED_CAST")
  return typeArgument.classifier as KClass<T>
}

/**
 * Float and Double both map to Number, a list to an array of its element type, and a parameter
 * is required only when it has no default value.
 */
fun Tool<*>.toPromptFunction(): Prompt.Function {
  return Prompt.Function(
    name = name,
    description = description,
    parameters = getArgKlass().primaryConstructor?.parameters?.map {
      // Arguments: name, type, description, required
      Prompt.FunctionParameter(
        it.name!!,
        it.type.toParameterType(),
        "",
        !it.isOptional
      )
    } ?: emptyList()
  )
}

private fun KType.toParameterType(): Prompt.FunctionParameterType {
  val classifier = classifier as KClass<*>
  return when (classifier.simpleName) {
    "String" -> Prompt.FunctionParameterType.String
    "Int" -> Prompt.FunctionParameterType.Integer
    "Float" -> Prompt.FunctionParameterType.Number
    "Boolean" -> Prompt.FunctionParameterType.Boolean
    "Double" -> Prompt.FunctionParameterType.Number
    // A list is described by the type of its elements.
    "List" -> Prompt.FunctionParameterType.Array(arguments.single().type!!.toParameterType())
    else -> when {
      // Enums are described as strings limited to the constant names; any other type throws.
      classifier.isSubclassOf(Enum::class) ->
        Prompt.FunctionParameterType.Enum(
          Prompt.FunctionParameterType.String,
          classifier.java.enumConstants.map { (it as Enum<*>).name }
        )
      else -> error("unrecognized type")
    }
  }
}
