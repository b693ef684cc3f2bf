package com.google.aiplugin.rag.internal

import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWithId

/** The file's id in the virtual file system, or null when it has none. */
fun VirtualFile.id(): Int? = (this as? VirtualFileWithId)?.id

@JvmName("idOf")
fun id(file: VirtualFile): Int? = file.id()

/** The open project whose content holds the file. */
fun guessProject(file: VirtualFile): Project? =
  ProjectManager.getInstance().openProjects.firstOrNull { ProjectFileIndex.getInstance(it).isInContent(file) }

/** Whether the file lies in the directory of an open project. */
fun isInProjectDirectory(file: VirtualFile): Boolean = guessProject(file) != null

/** Whether the file may not go to the model: the project's files are not shared, or `.aiexclude` keeps this one away. */
fun isContextSharingDenied(file: VirtualFile, project: Project): Boolean =
  StudioBot.getInstance().let { !it.isContextAllowed(project) || it.aiExcludeService(project).isFileExcluded(project, file) }
