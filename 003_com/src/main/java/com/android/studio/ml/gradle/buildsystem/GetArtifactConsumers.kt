/*
 * Answers an agent tool call by finding the top-level artifacts that depend, directly or
 * transitively, on one sub-project artifact. The handler runs under a read action and resolves the
 * coordinate through the Gradle-path map to a source-set module. It then walks the module graph
 * breadth-first along dependent edges and serializes the matching top-level artifacts to JSON.
 */
package com.android.studio.ml.gradle.buildsystem

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.application.readAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import kotlin.collections.ArrayDeque

@ToolResult(
  description =
    "Returns a JSON array of objects, each representing an artifact" +
    " and containing the following information:\n" +
    "- subproject_path: Gradle path of the sub-project\n" +
    "- artifact_name: Name of the artifact in this sub-project\n" +
    "Returns an empty array ([]) if no artifacts are found."
)
@ToolDescription(
  summary = "Returns the top-level artifacts consuming the given artifact",
  instructions = """The arguments are generally obtained via get_gradle_artifact_from_file."""
)
class GetArtifactConsumers : Tool<ArtifactCoordinate>, GradleTool<ArtifactCoordinate> {
  override val name = NAME

  override fun getRunningDisplayText(args: ArtifactCoordinate) =
    "Finding consumers for ${args.subproject_path}:${args.artifact_name}"

  override fun getCompletedDisplayText(args: ArtifactCoordinate) =
    "Found consumers for ${args.subproject_path}:${args.artifact_name}"

  override fun createHandler(context: ToolContext, args: ArtifactCoordinate): ToolHandler =
    Handler(context, args)

  private class Handler(override val context: ToolContext, override val args: ArtifactCoordinate) : ToolHandler {
    override suspend fun handle(): Response = readAction {
      val project = context.project
      handleCheckingSyncState(project) {
        val modulesByGradlePath = buildModulesMap(project)
        // Lookups fail in this order: no modules at all, then an unknown sub-project, then no
        // source set named artifact_name. If several source sets share that name, the first one
        // wins.
        if (modulesByGradlePath.isEmpty()) return@handleCheckingSyncState errorNoModules()
        val data = modulesByGradlePath[args.subproject_path]
          ?: return@handleCheckingSyncState errorModuleNotFound(args.subproject_path)
        val requestedModule = data.sourceSetModules
          .firstOrNull { it.sourceSetName == args.artifact_name }?.module
          ?: return@handleCheckingSyncState errorArtifactNotFoundInProject(
            args.artifact_name,
            args.subproject_path
          )

        // Traverse dependency graph in BFS order and find all dependent modules of given module
        val moduleManager = ModuleManager.getInstance(project)
        // The true argument counts test dependencies as edges, and getOut yields the modules that
        // depend on the current one.
        val moduleGraph = moduleManager.moduleGraph(true)
        val allDependentModules = LinkedHashSet<Module>()
        // Modules are marked seen when they are queued, not when they are dequeued, so a module
        // reachable along several paths or through a cycle is queued only once.
        val modulesSeen = mutableSetOf(requestedModule)
        val queue = ArrayDeque(modulesSeen)
        while (queue.isNotEmpty()) {
          val current = queue.removeFirst()
          moduleGraph.getOut(current).asSequence().forEach {
            if (!modulesSeen.contains(it)) {
              queue.add(it)
              modulesSeen.add(it)
            }
          }
          // If A is requested, B uses A and C uses B, then visiting A queues B and visiting B
          // queues C, giving the set A, B, C in visit order.
          allDependentModules.add(current)
        }

        // The result starts with the root node, which is what we requested
        allDependentModules.remove(requestedModule)

        // Keeps only the top-level artifacts whose module is one of the dependents, so an artifact
        // with no consumers gives an empty list.
        val matchingArtifacts = topLevelArtifacts(project, modulesByGradlePath) {
          allDependentModules.contains(it.module)
        }
          // Sort data deterministically
          .sortedBy { it.subproject_path + it.artifact_name }
        return@handleCheckingSyncState Response(createGson().toJson(matchingArtifacts))
      }
    }
  }

  companion object {
    const val NAME = "get_artifact_consumers"
  }
}
