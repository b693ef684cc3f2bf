// Stand-in for the host's VFS beyond the core: a writable LocalFileSystem, JarFileSystem, VfsUtil, VirtualFileUtil and VirtualFile extensions.
package com.intellij.openapi.vfs

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.openapi.util.io.NioFiles
import com.intellij.openapi.vfs.local.CoreLocalFileSystem
import com.intellij.openapi.vfs.local.CoreLocalVirtualFile
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.ConcurrentHashMap

fun VirtualFile.findDocument(): Document? = FileDocumentManager.getInstance().getDocument(this)

fun VirtualFile.toNioPathOrNull(): Path? = fileSystem.getNioPath(this)

/** The file's text as stored. */
fun VirtualFile.readText(): String = LoadTextUtil.loadText(this).toString()

/**
 * The files on disk, one instance per existing path (so a file's document is shared), written, created and deleted on disk.
 * Each path has an id, kept across starts in `<system path>/vfs/ids.txt` as the host's VFS keeps them, for the indexes that refer to files by id.
 */
class LocalFileSystem : CoreLocalFileSystem() {
  private val files = ConcurrentHashMap<Path, LocalFile>()
  private val idsFile by lazy { Path.of(PathManager.getSystemPath(), "vfs", "ids.txt") }
  private val pathsById by lazy {
    ConcurrentHashMap<Int, Path>().apply { if (Files.isRegularFile(idsFile)) Files.readAllLines(idsFile).forEach { put(size + 1, Path.of(it)) } }
  }
  private val idsByPath by lazy { ConcurrentHashMap<Path, Int>().apply { pathsById.forEach { (id, path) -> put(path, id) } } }

  private fun idOf(path: Path): Int = idsByPath[path] ?: synchronized(this) {
    idsByPath.getOrPut(path) {
      Files.createDirectories(idsFile.parent)
      Files.writeString(idsFile, "$path\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND)
      (pathsById.size + 1).also { pathsById[it] = path }
    }
  }

  /** The file of the id, where it still exists. */
  fun findFileById(id: Int): VirtualFile? = pathsById[id]?.let(::findFileByNioFile)

  override fun findFileByNioFile(file: Path): VirtualFile? = file.toAbsolutePath().normalize().let { p ->
    if (Files.exists(p)) files.computeIfAbsent(p) { LocalFile(it) } else { files.remove(p); null }
  }
  override fun isReadOnly() = false
  override fun createChildFile(requestor: Any?, vDir: VirtualFile, fileName: String) = findFileByNioFile(Files.createFile(getNioPath(vDir)!!.resolve(fileName)))!!
  override fun createChildDirectory(requestor: Any?, vDir: VirtualFile, dirName: String) = findFileByNioFile(Files.createDirectory(getNioPath(vDir)!!.resolve(dirName)))!!
  override fun deleteFile(requestor: Any?, vFile: VirtualFile) {
    val p = getNioPath(vFile)!!
    NioFiles.deleteRecursively(p)
    files.keys.removeIf { it.startsWith(p) }
  }

  inner class LocalFile(path: Path) : CoreLocalVirtualFile(this, path), VirtualFileWithId {
    override fun getId() = idOf(file)
    override fun getAttributes(refresh: Boolean): BasicFileAttributes? = runCatching { Files.readAttributes(file, BasicFileAttributes::class.java) }.getOrNull()
    override fun isValid() = files[file] === this && Files.exists(file)
    override fun isWritable() = Files.isWritable(file)
    override fun getParent() = file.parent?.let(::findFileByNioFile)
    override fun getChildren(): Array<VirtualFile> = NioFiles.list(file).mapNotNull(::findFileByNioFile).toTypedArray()
    override fun getOutputStream(requestor: Any?, newModificationStamp: Long, newTimeStamp: Long) = VfsUtilCore.outputStreamAddingBOM(Files.newOutputStream(file), this)
  }

  companion object {
    private val instance = LocalFileSystem()
    @JvmStatic fun getInstance() = instance
  }
}

/** Entries of archives, by "archive.jar!/entry" paths, through the core's jar file system. */
class JarFileSystem private constructor() {
  fun refreshAndFindFileByPath(path: String): VirtualFile? = if ("!/" in path) StandardFileSystems.jar().refreshAndFindFileByPath(path) else null

  companion object {
    private val instance = JarFileSystem()
    @JvmStatic fun getInstance() = instance
  }
}

object VfsUtil {
  /** The folder at [path], made with any missing parents. */
  @JvmStatic fun createDirectoryIfMissing(fs: VirtualFileSystem, path: String): VirtualFile? = fs.refreshAndFindFileByPath(path)
    ?: File(path).let { f -> f.parent?.let { createDirectoryIfMissing(fs, it) }?.createChildDirectory(this, f.name) }

  /** The folder at [relativePath] under [parent], made with any missing parents. */
  @JvmStatic fun createDirectoryIfMissing(parent: VirtualFile, relativePath: String): VirtualFile = createDirectoryIfMissing(parent.fileSystem, "${parent.path}/$relativePath")!!

  @JvmStatic fun isAncestor(ancestor: VirtualFile, file: VirtualFile, strict: Boolean) = VfsUtilCore.isAncestor(ancestor, file, strict)
}

/** The folder at [relativePath] under this one, made with any missing parents. */
fun VirtualFile.findOrCreateDirectory(relativePath: String): VirtualFile = findFileByRelativePath(relativePath) ?: VfsUtil.createDirectoryIfMissing(this, relativePath)

object VirtualFileUtil {
  @JvmStatic fun readText(file: VirtualFile): String = LoadTextUtil.loadText(file).toString()
  @JvmStatic fun findOrCreateFile(dir: VirtualFile, name: String): VirtualFile = dir.findChild(name) ?: dir.createChildData(this, name)
  @JvmStatic fun findDocument(file: VirtualFile): Document? = file.findDocument()
}
