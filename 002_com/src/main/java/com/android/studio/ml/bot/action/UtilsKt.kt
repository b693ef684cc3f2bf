/*
 * Picks the directory where a chat code block is saved as a new file. getTargetFolder sends Gradle
 * and ProGuard blocks to a module's build-script directory. Other languages first try the open
 * editor file's directory, then a filtered current module, then the Android plugin's module lists,
 * and finally a user choice. In the chosen module it finds or creates a language top folder and
 * package path under the first non-generated content root. The private helpers give the top
 * folder, package use, root sharing and test-module filtering.
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.AndroidPluginServices
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.getCurrentEditorPsiFile
import com.android.studio.ml.bot.getCurrentModule
import com.android.studio.ml.bot.getModuleFilter
import com.android.studio.ml.bot.getPsiDirectory
import com.android.studio.ml.bot.parse.CodeBlock
import com.android.studio.ml.bot.parse.MimeType
import com.android.studio.ml.bot.parse.fromLanguage
import com.android.studio.ml.bot.parse.normalize
import com.android.studio.ml.bot.parse.isGradle
import com.android.studio.ml.bot.parse.isInstrumentationTest
import com.android.studio.ml.bot.parse.isTest
import com.android.studio.ml.util.selectModule
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessModuleDir
import com.intellij.openapi.roots.GeneratedSourcesFilter
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.findOrCreateDirectory
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiManager
import org.jetbrains.jps.model.java.JavaSourceRootType
import org.jetbrains.kotlin.idea.base.util.module
import org.jetbrains.kotlin.idea.core.util.toPsiDirectory
import org.jetbrains.kotlin.idea.gradleCodeInsightCommon.getBuildScriptPsiFile
import org.jetbrains.kotlin.psi.KtFile

/**
 * Folder name under a content root for each language, where empty means no subfolder. The type is
 * normalized before matching, and null gives empty. JSON, properties and proto share the Kotlin
 * folder.
 */
private fun getTopFolder(mimeType: MimeType?): String = when (mimeType?.normalize()) {
  null -> ""
  MimeType.KOTLIN -> "kotlin"
  MimeType.JAVA -> "java"
  MimeType.XML,
  MimeType.SVG -> "res"
  MimeType.C,
  MimeType.CPP -> "cpp"
  MimeType.AIDL -> "aidl"
  MimeType.MANIFEST -> ""
  MimeType.PROGUARD,
  MimeType.GRADLE,
  MimeType.GRADLE_KTS -> ""
  MimeType.TOML -> ""
  MimeType.JSON,
  MimeType.PROPERTIES,
  MimeType.PROTO -> "kotlin"
  MimeType.SQL,
  MimeType.TEXT,
  MimeType.REGEX -> ""
  else -> ""
}
/**
 * Only these languages get a package subfolder; every other language uses an empty package.
 */
private fun usesPackages(mimeType: MimeType): Boolean = when (mimeType.normalize()) {
  MimeType.KOTLIN,
  MimeType.JAVA,
  MimeType.AIDL,
  MimeType.PROTO -> true
  else -> false
}
/**
 * Decides whether the editor file's directory can take the block. Equal types or equal top folders
 * qualify. The last two branches let java and kotlin share, e.g. JAVA vs KOTLIN gives "java" vs
 * "kotlin", which fails the second test but passes the third.
 */
private fun canShareSourceRoot(language1: MimeType?, language2: MimeType?): Boolean =
  when {
    language1 == language2 -> true // exact match
    getTopFolder(language1) == getTopFolder(language2) -> true // shared top folder
    getTopFolder(language1) == getTopFolder(MimeType.JAVA) &&
    getTopFolder(language2) == getTopFolder(MimeType.KOTLIN) -> true // Sharing between java and kotlin
    getTopFolder(language1) == getTopFolder(MimeType.KOTLIN) &&
    getTopFolder(language2) == getTopFolder(MimeType.JAVA) -> true // Sharing between kotlin and java
    else -> false
  }

/**
 * Accepts modules that pass the test-source filter. With the Android plugin, instrumentation
 * blocks also need the module to be its own instrumentation module, and unit-test blocks need it
 * not to be.
 */
private fun getModuleTestFilter(androidPlugin: AndroidPluginServices?, instrumentation: Boolean): (Module) -> Boolean {
  val moduleFilter = getModuleFilter(listOf(JavaSourceRootType.TEST_SOURCE))
  return { module ->
    moduleFilter(module) &&
    // If we know we are in Android and we want an instrumentation test then it better be in one
    (androidPlugin == null || instrumentation == (androidPlugin.getInstrumentationModule(module) == module))
  }
}
/**
 * Returns null when no module is found or picked. It may create folders on disk and may open a
 * module chooser.
 */
fun getTargetFolder(project: Project, block: CodeBlock): PsiDirectory? {
  val language = block.language ?: MimeType.TEXT
  val androidPlugin = AndroidPluginServices.current()
  return when {
    block.language.isGradle() || block.language == MimeType.PROGUARD -> {
      // Build and proguard files live next to the build script of a Gradle module
      val module = selectModule(project, title = SmlBundle.message("sml.studiobot.codeBlock.action.insertIntoNewFile.chooseModuleDialog.message", block.language!!.displayName()),
                                moduleFilter = GradleModuleFilter)
      // Prefer the build script's directory, falling back to the guessed module root.
      module?.getBuildScriptPsiFile()?.containingDirectory?.let { return it }
      module?.guessModuleDir()?.toPsiDirectory(project)
    }
    else -> {
      // See if we can find a good starting module by looking at the current selected editor
      val currentEditorFile = getCurrentEditorPsiFile(project)
      // Shortcut that reuses the open file's directory when its language can share a root with the
      // block, e.g. a Kotlin block while a Java file is open.
      if (currentEditorFile != null && canShareSourceRoot(language, MimeType.fromLanguage(currentEditorFile.language))) {
        val contextModule = currentEditorFile.module
        // A file outside every content root gets null here and skips the shortcut.
        val contentRoot = ProjectFileIndex.getInstance(project).getContentRootForFile(currentEditorFile.virtualFile, false)
        if (contextModule != null && contentRoot != null) {
          // The source file has to be the same type as the current test target
          when {
            // This checks that the editor file itself lies in one of the module's test source
            // roots.
            block.isTest -> if (getModuleTestFilter(androidPlugin, block.isInstrumentationTest).invoke(contextModule) &&
                                ModuleRootManager.getInstance(contextModule).getSourceRoots(JavaSourceRootType.TEST_SOURCE).any { VfsUtil.isAncestor(it, currentEditorFile.virtualFile, false) }) {
              // Test blocks reuse the directory only if the module passes the test filter and the
              // file sits under a test source root.
              return currentEditorFile.containingDirectory
            }
            else -> if (ModuleRootManager.getInstance(contextModule).getSourceRoots(JavaSourceRootType.SOURCE).any { VfsUtil.isAncestor(it, currentEditorFile.virtualFile, false) }) {
              // Non-test blocks need the file under a production source root, so an open test file
              // never receives production code.
              return currentEditorFile.containingDirectory
            }
          }
        }
      }
      val currentModule = getCurrentModule(project, currentEditorFile,
                                           if (block.isTest) getModuleTestFilter(androidPlugin, block.isInstrumentationTest)
                                           else getModuleFilter(listOf(JavaSourceRootType.SOURCE)))

      when {
        currentModule != null -> currentModule
        else -> {
          // Attempt to find an android module to start with
          val contentModules = androidPlugin?.getContentModules(project) ?: ModuleManager.getInstance(project).modules.toList()
          when {
            // Production code prefers the first module with an Android package. Test blocks map
            // the first module to its instrumentation or unit-test module, which is null without
            // the plugin. Any null falls to the chooser.
            !block.isTest -> contentModules.firstOrNull { androidPlugin?.getPackage(it) != null } ?: contentModules.firstOrNull()
            block.isInstrumentationTest -> contentModules.firstOrNull()?.let { androidPlugin?.getInstrumentationModule(it) }
            else -> contentModules.firstOrNull()?.let { androidPlugin?.getUnitTestModule(it) }
          } ?: selectModule(project)
        }
      }?.let {
        // The package comes from the open editor file even when the module came from a fallback.
        // Only other editors use the module's Android package.
        val packageName = when {
          !usesPackages(language) -> ""
          currentEditorFile is PsiJavaFile -> currentEditorFile.packageName
          currentEditorFile is KtFile -> currentEditorFile.packageFqName.asString()
          androidPlugin != null -> androidPlugin.getPackage(it) ?: ""
          else -> ""
        }
        // Generated roots are skipped so the file is not written into one.
        val contentRoot = ModuleRootManager.getInstance(it).contentRoots.firstOrNull { !GeneratedSourcesFilter.isGeneratedSourceByAnyFilter(it, project)}
        when {
          contentRoot != null -> {
            val topFolder = getTopFolder(language)
            // Lookup order is the language's folder, then the other of kotlin/java, then creating
            // the top folder. For example, a Kotlin block in a module with only java lands in
            // java.
            val mainFolder = contentRoot.findFileByRelativePath(topFolder)
                             ?: when (topFolder) { // Try java and kotlin if not specified
                               getTopFolder(MimeType.KOTLIN) -> contentRoot.findFileByRelativePath(getTopFolder(MimeType.JAVA))
                               getTopFolder(MimeType.JAVA) -> contentRoot.findFileByRelativePath(getTopFolder(MimeType.KOTLIN))
                               else -> null
                             }
                             ?: contentRoot.findOrCreateDirectory(topFolder)
            // Package segments become nested folders, e.g. com.example.app becomes
            // com/example/app, created if missing.
            val targetFolder = if (packageName.isNotEmpty()) {
              val packageFolders = mainFolder.findFileByRelativePath(packageName.replace(".",  "/"))
              packageFolders ?: VfsUtil.createDirectoryIfMissing(mainFolder, packageName.replace(".",  "/"))
            } else {
              mainFolder
            }
            PsiManager.getInstance(project).findDirectory(targetFolder)
          }
          // With no usable content root, use the editor file's directory, then the guessed module
          // directory.
          currentEditorFile?.containingDirectory != null -> currentEditorFile.containingDirectory
          else -> it.guessModuleDir()?.getPsiDirectory(project)
        }
      }
    }
  }
}
