// Stand-in for the host's module manager: the core's project holds no modules.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.util.graph.Graph
import com.intellij.util.graph.GraphGenerator
import com.intellij.util.graph.InboundSemiGraph

class ModuleManager private constructor() {
  val modules: Array<Module> get() = Module.EMPTY_ARRAY

  fun moduleGraph(includeTests: Boolean): Graph<Module> = GraphGenerator.generate(object : InboundSemiGraph<Module> {
    override fun getNodes() = modules.toList()

    override fun getIn(n: Module) = emptyList<Module>().iterator()
  })

  companion object {
    @JvmStatic fun getInstance(project: Project) = ModuleManager()
  }
}
