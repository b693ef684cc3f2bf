/*
 * Checks how URL, file and execute permissions decide requests once the user has picked an option.
 * A choice taken from a request's approval options changes the permission settings held by the
 * tool context. Later requests are then matched against that stored state. The context wraps a
 * reflective Project proxy that answers only the base path. Each test records choices with choose
 * and asserts that decide gives APPROVED, DENIED or null, where null means no stored decision
 * covers the request.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.permissions.FilePermission.FileOperation
import com.google.aiplugin.agents.permissions.FilePermission.FileOperations
import com.google.aiplugin.agents.permissions.FilePermission.FileTypes
import com.google.aiplugin.agents.permissions.PermissionDecision.APPROVED
import com.google.aiplugin.agents.permissions.PermissionDecision.DENIED
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.project.Project
import java.io.File
import java.lang.reflect.Proxy
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PermissionsTest {
  /**
   * Paths under this folder count as inside the project; a file here is shown relative to it, as
   * "src/a.txt".
   */
  private val base = "/work/proj"
  /**
   * The proxy returns base for getBasePath and null for every other Project method.
   */
  private val context = ToolContext(
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Project::class.java)) { _, m, _ ->
      if (m.name == "getBasePath") base else null
    } as Project)

  /**
   * Picks the first option whose label starts with the given prefix and runs its action, returning
   * the decision it records; first throws NoSuchElementException if no label matches.
   */
  private fun choose(request: PermissionRequest, label: String) =
    request.getApprovalOptions(context).options.first { it.first.startsWith(label) }.second()

  /**
   * Uses the state stored in the context's settings, falling back to the permission's default, so
   * the result reflects earlier calls to choose.
   */
  private fun decide(permission: Permission, request: PermissionRequest) =
    permission.match(context, request, context.permissions.settings[permission] ?: permission.defaultState)

  @Test
  fun `url permission allows an approved host, asks for others and denies after never`() {
    val urls = SharedPermissions.READ_URL_PERMISSION
    assertEquals(APPROVED, choose(urls.request("https://example.com/a"), "Always allow example.com"))
    assertEquals(APPROVED, decide(urls, urls.request("https://example.com/docs/b")))
    // A host that only shares the text prefix "example.com" is not covered, so the grant matches
    // the whole host.
    assertEquals(null, decide(urls, urls.request("https://example.community/")))
    assertEquals(null, decide(urls, urls.request("https://other.org/x")))
    assertEquals(DENIED, choose(urls.request("https://other.org/x"), "Never allow"))
    // After "Never allow", even the host approved earlier is denied.
    assertEquals(DENIED, decide(urls, urls.request("https://example.com/docs/b")))
  }

  @Test
  fun `file permission covers its folders and operations, outside or in the project`() {
    val read = FilePermission.create(FileOperations.READ_AND_LIST, FileTypes.NON_SENSITIVE)
    fun req(path: String, op: FileOperation = FileOperation.READ) = FilePermissionRequest.request(context, File(path), op)
    // Allowing from a request for a file grants its parent folder /data/lib, so files in
    // subfolders and listing the folder itself are approved below.
    assertEquals(APPROVED, choose(req("/data/lib/a.txt"), "Allow reading files in /data/lib"))
    assertEquals(APPROVED, decide(read, req("/data/lib/sub/b.txt")))
    assertEquals(APPROVED, decide(read, req("/data/lib", FileOperation.LIST)))
    // /data/library is a sibling folder and not under /data/lib.
    assertEquals(null, decide(read, req("/data/library/c.txt")))
    assertEquals(null, decide(read, req("/data/lib/a.txt", FileOperation.WRITE)))
    assertEquals(null, decide(read, req("$base/src/a.txt")))
    assertEquals("src/a.txt", req("$base/src/a.txt").displayPath())
    assertEquals(DENIED, choose(req("$base/src/a.txt"), "Never allow"))
    val inProject = SharedPermissions.ALL_FILE_PERMISSIONS.filterIsInstance<ProjectFilePermission>()
    // After denying a project file, exactly one of the project-file permissions gives a decision,
    // and that decision is DENIED.
    assertEquals(listOf(DENIED), inProject.mapNotNull { decide(it, req("$base/b.txt")) })
    // The project denial leaves the grant for the outside folder unchanged.
    assertEquals(APPROVED, decide(read, req("/data/lib/a.txt")))
  }

  @Test
  fun `execute permission matches the path and required args, disallowed only when not allowed`() {
    val exec = SharedPermissions.EXECUTE_PERMISSION
    val git = File("/usr/bin/git")
    // Allows git only with the required argument "status" and lists /bin/rm as disallowed.
    context.permissions.updateState(exec) { ExecutePermissionState(listOf(git to listOf("status")), listOf(File("/bin/rm"))) }
    // Extra and repeated arguments still match, because "status" is among them.
    assertEquals(APPROVED, decide(exec, exec.request(git, listOf("-s", "status", "status"))))
    // Without the required argument, no decision applies.
    assertEquals(null, decide(exec, exec.request(git, listOf("push"))))
    assertEquals(DENIED, decide(exec, exec.request(File("/bin/rm"), listOf("-rf"))))
    assertEquals(DENIED, choose(exec.request(git), "Never allow"))
    // "Never allow" for git overrides its earlier allowed entry.
    assertEquals(DENIED, decide(exec, exec.request(git, listOf("status"))))
    assertEquals(APPROVED, choose(exec.request(File("/bin/rm")), "Always allow"))
    // "Always allow" for rm replaces its disallowed entry, and any arguments are then accepted.
    assertEquals(APPROVED, decide(exec, exec.request(File("/bin/rm"), listOf("x"))))
  }
}
