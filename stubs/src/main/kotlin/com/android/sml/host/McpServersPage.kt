// The IDE's MCP servers settings page: a server's name and the metadata URL of its authorization server, Sign In through the
// registered McpAuthService, Sign Out, and the logins that the plug-in's CredentialedMcpServersManager holds. As the host knows
// the plug-in's classes by name only, it calls them by name.
package com.android.sml.host

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.Configurable
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.GridLayout
import java.lang.reflect.InvocationTargetException
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingUtilities
import kotlin.reflect.full.callSuspend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class McpServersPage(private val scope: CoroutineScope) : Configurable {
  val serverName = JTextField(30)
  val metadataUrl = JTextField(50)
  val signIn = JButton("Sign In")
  val signOut = JButton("Sign Out")
  val state = JLabel()

  private fun plugin(c: String): Class<*> = Class.forName("com.google.aiplugin.mcp.auth.$c", true, javaClass.classLoader)
  private fun service(c: String): Any = ApplicationManager.getApplication().getService(plugin(c))
  private fun Any.call(method: String, vararg args: String): Any? = javaClass.getMethod(method, *args.map { String::class.java }.toTypedArray()).invoke(this, *args)
  @Suppress("UNCHECKED_CAST")
  private fun logins() = service("CredentialedMcpServersManager").call("getServers") as Map<String, Any>

  override fun getDisplayName() = "MCP Servers"
  override fun isModified() = false
  override fun apply() {}
  override fun reset() = show(null)

  /** The servers signed in to, with their users, and [note] after them. */
  private fun show(note: String?) {
    val logins = logins().entries.sortedBy { it.key }.joinToString("<br>") { (n, login) -> "$n: signed in" + (login.call("getEmail")?.let { " as $it" } ?: "") }
    state.text = "<html>" + logins.ifEmpty { "Not signed in to any server" } + (note?.let { "<br>$it" } ?: "") + "</html>"
  }

  override fun createComponent(): JComponent {
    // The registered service, made now if it is not yet, restores the kept logins first.
    val auth = service("McpAuthService")
    signIn.addActionListener {
      val server = serverName.text.trim()
      show("Signing in to $server…")
      scope.launch(Dispatchers.IO) {
        val failure = runCatching {
          plugin("McpAuthService").kotlin.members.first { it.name == "authenticate" }.callSuspend(auth, server, metadataUrl.text.trim())
        }.exceptionOrNull()?.let { (it as? InvocationTargetException)?.targetException ?: it }
        SwingUtilities.invokeLater {
          show(if (failure != null) "Sign-in to $server failed: ${failure.message ?: failure}" else if (server !in logins()) "Sign-in to $server failed" else null)
        }
      }
    }
    signOut.addActionListener {
      val server = serverName.text.trim()
      service("CredentialedMcpServersManager").call("removeServer", server)
      // The kept refresh token would restore the login at the next start.
      service("McpSecretStore").call("clear", "${server}_refresh_token")
      show(null)
    }
    show(null)
    val form = JPanel(GridLayout(0, 1, 4, 4)).apply {
      add(JLabel("Server name")); add(serverName)
      add(JLabel("Authorization server metadata URL")); add(metadataUrl)
      add(JPanel(FlowLayout(FlowLayout.LEFT)).apply { add(signIn); add(signOut) })
    }
    return JPanel(BorderLayout()).apply { add(form, BorderLayout.NORTH); add(state.apply { verticalAlignment = JLabel.TOP }) }
  }
}
