/*
 * Builds an argument object from a loosely typed name-to-value map by calling its primary
 * constructor through reflection; keys matching no parameter are dropped.
 */
package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.NoArgs
import kotlin.jvm.java
import kotlin.reflect.KClass
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.primaryConstructor

object ReflectionUtil {

  /**
   * TODO: Cleanup, be careful. This is for non type-safe APIs.
   */
  fun <Args : Any> instantiateArgs(klass: KClass<Args>, args: Map<String, Any?>): Args {
    if (klass == NoArgs::class) {
      @Suppress("UNCHECKED_CAST")
      return NoArgs as Args
    }
    val constructor = requireNotNull(klass.primaryConstructor)
    val params = args.mapNotNull { (key, value) ->
      val param = constructor.parameters.singleOrNull { it.name == key } ?: return@mapNotNull null
      val type = param.type.classifier as KClass<*>
      val isEnum = type.isSubclassOf(Enum::class)
      val isInt = type.isSubclassOf(Int::class)
      val isFloat = type.isSubclassOf(Float::class)

      param to if (isEnum) {
        // Throws if no constant's name equals the value.
        type.java.enumConstants.single { (it as Enum<*>).name == value }
      } else if (value is Double) {
        when {
          isInt -> value.toInt()
          isFloat -> value.toFloat()
          else -> value
        }
      } else {
        value
      }
    }.toMap()
    // Parameters absent from the map take their defaults; a missing required one makes callBy
    // throw.
    return constructor.callBy(params)
  }
}
