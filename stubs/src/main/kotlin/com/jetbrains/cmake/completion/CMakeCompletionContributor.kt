// Stand-in for the CMake plug-in's completion: the names of CMake's commands.
package com.jetbrains.cmake.completion

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet

open class CMakeCompletionContributor : CompletionContributor() {
  override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
    COMMANDS.forEach(result::addElement)
  }

  companion object {
    val COMMANDS = listOf(
      "add_compile_options", "add_custom_command", "add_custom_target", "add_definitions", "add_dependencies",
      "add_executable", "add_library", "add_subdirectory", "cmake_minimum_required", "configure_file", "else", "elseif",
      "endforeach", "endfunction", "endif", "endmacro", "endwhile", "file", "find_library", "find_package", "foreach",
      "function", "if", "include", "include_directories", "install", "list", "macro", "message", "option", "project",
      "set", "string", "target_compile_definitions", "target_compile_options", "target_include_directories",
      "target_link_libraries", "target_sources", "while",
    )
  }
}
