// Stand-in for the build model's kinds of source roots: main and test sources, with the folders that hold them under a module's folder.
package org.jetbrains.jps.model.java

interface JpsModuleSourceRootType<P>

class JavaSourceRootType private constructor(val folders: List<String>) : JpsModuleSourceRootType<Any> {
  companion object {
    @JvmField val SOURCE = JavaSourceRootType(listOf("src/main/java", "src/main/kotlin"))
    @JvmField val TEST_SOURCE = JavaSourceRootType(listOf("src/test/java", "src/test/kotlin", "src/androidTest/java", "src/androidTest/kotlin"))
  }
}
