// Launcher: starts the core environment for a project folder, registers the plug-in's descriptor and opens the host window.
package com.android.sml.host

import com.android.sml.host.localserver.LocalModelServer
import com.android.sml.host.mcp.McpServerStandIn
import com.android.sml.host.aida.AidaServiceStandIn
import com.intellij.mock.MockComponentManager
import com.intellij.mock.MockProject
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentStore
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.diagnostic.DefaultLogger
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.DefaultPluginDescriptor
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.extensions.ExtensionPoint
import com.intellij.openapi.extensions.PluginAware
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.impl.VirtualFileManagerImpl
import com.intellij.pom.PlainPomModel
import com.intellij.pom.PomModel
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.psi.codeStyle.PlainCodeStyleManager
import com.intellij.util.messages.Topic
import com.intellij.util.xmlb.annotations.Attribute
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.jetbrains.kotlin.idea.references.NameReferences
import org.jetbrains.kotlin.psi.KotlinReferenceProvidersService
import org.picocontainer.ComponentAdapter
import org.w3c.dom.Element
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.net.URL
import java.util.zip.ZipFile
import javax.swing.SwingUtilities
import javax.xml.parsers.DocumentBuilderFactory

fun log(msg: String, t: Throwable? = null) {
  val c = (t as? InvocationTargetException)?.targetException ?: t
  System.err.println("[host] $msg" + (c?.let { ": $it" } ?: ""))
  if (c !is IllegalStateException) c?.printStackTrace()
}

inline fun safe(what: String, f: () -> Unit) = try { f() } catch (t: Throwable) { log("failed: $what", t) }

fun Element.kids(tag: String? = null) =
  (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }

fun Element.a(name: String): String? = getAttribute(name).ifEmpty { null }

object Main {
  @JvmStatic fun main(args: Array<String>) {
    val dir = File(args.getOrElse(0) { "." }).canonicalFile
    val home = File(System.getProperty("user.home"), ".gemini-host")
    for (k in listOf("system", "config")) if (System.getProperty("idea.$k.path") == null) System.setProperty("idea.$k.path", File(home, k).path)
    val root = Disposer.newDisposable("host")
    val env = KotlinCoreEnvironment.createForProduction(root, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES)
    // The IDE's log reports an error, keeps it for the errors view and goes on; the core's default logger throws it.
    Logger.setFactory(Logger.Factory { category ->
      object : DefaultLogger(category) {
        override fun error(message: String?, t: Throwable?, vararg details: String) {
          System.err.println("ERROR: $message"); t?.printStackTrace()
          LoggedErrors.add(message, t)
        }
      }
    })
    val project = env.project as MockProject
    project.registerService(CodeStyleManager::class.java, PlainCodeStyleManager(project))
    project.registerService(PomModel::class.java, PlainPomModel())
    project.picoContainer.unregisterComponent(KotlinReferenceProvidersService::class.java.name)
    project.registerService(KotlinReferenceProvidersService::class.java, NameReferences())
    val fs = LocalFileSystem.getInstance()
    project.setBaseDir(fs.findFileByPath(dir.path))
    // The core's file manager finds no file by its id; the host's finds those of its LocalFileSystem.
    val coreFiles = VirtualFileManager.getInstance()
    (ApplicationManager.getApplication() as MockComponentManager).run {
      picoContainer.unregisterComponent(VirtualFileManager::class.java.name)
      registerService(VirtualFileManager::class.java, object : VirtualFileManagerImpl(listOf("file", "jar", "jrt").mapNotNull(coreFiles::getFileSystem)) {
        override fun findFileById(id: Int) = fs.findFileById(id)
      })
    }
    val host = Host(project, fs, root)
    hostApplication(root)
    AidaServiceStandIn(com.intellij.openapi.util.registry.Registry.stringValue("com.android.studio.ml.aida.endpoint"))
    host.fileTypes = { type, names -> names.forEach { env.projectEnvironment.environment.registerFileType(type, it.substringAfterLast('.')) } }
    env.projectEnvironment.environment.registerFileType(com.intellij.util.xml.XmlFileType, "xml")
    env.projectEnvironment.environment.registerParserDefinition(com.intellij.util.xml.XmlParserDefinition())
    com.jetbrains.cmake.registerCMake(env.projectEnvironment.environment)
    Plugin(host).load(System.getProperty("sml.descriptor", "META-INF/plugin.xml"))
    com.google.gct.login2.GoogleLoginService.getInstance().restore()
    UsageStatistics.register(host)
    com.intellij.conversion.ConverterProvider.convert(dir).forEach { log("project converted: $it") }
    Integer.getInteger(LocalModelServer.PORT_PROPERTY)?.let { log("local model server on localhost:${LocalModelServer(it).port}") }
    Integer.getInteger(McpServerStandIn.PORT_PROPERTY)?.let { log("MCP server: ${McpServerStandIn(it).metadataUrl}") }
    // As the IDE does on exit, the settings are saved.
    Runtime.getRuntime().addShutdownHook(Thread { ApplicationManager.getApplication().saveSettings() })
    SwingUtilities.invokeAndWait { host.open(args.getOrNull(1)) }
    host.startup(args.toList())
  }
}

/** Creates the plug-in's classes and registers them on the core's application and project. */
open class Registry(val project: MockProject, val root: com.intellij.openapi.Disposable) {
  val app = ApplicationManager.getApplication() as MockComponentManager
  val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  val projectScope = CoroutineScope(SupervisorJob(appScope.coroutineContext.job) + Dispatchers.Default)
  val loader: ClassLoader = javaClass.classLoader

  init { Disposer.register(root) { appScope.cancel() } }

  fun load(name: String): Class<*> = Class.forName(name.trim(), true, loader)

  /** Calls the widest constructor taking only a Project (given [p]) and/or a CoroutineScope. */
  fun make(c: Class<*>, p: Project?): Any {
    val k = c.declaredConstructors.filter { k ->
      k.parameterTypes.all { it == CoroutineScope::class.java || (it == Project::class.java && p != null) }
    }.maxByOrNull { it.parameterCount } ?: error("no usable constructor in ${c.name}")
    k.isAccessible = true
    val scope = { CoroutineScope(SupervisorJob((if (p != null) projectScope else appScope).coroutineContext.job) + Dispatchers.Default) }
    return k.newInstance(*k.parameterTypes.map { if (it == Project::class.java) p else scope() }.toTypedArray()).also {
      // As in the IDE, a plain persistent component gets its kept state (the simple ones read theirs themselves).
      @Suppress("UNCHECKED_CAST")
      if (it is PersistentStateComponent<*> && it !is SimplePersistentStateComponent<*>) ComponentStore.load(it as PersistentStateComponent<Any>, root)
    }
  }

  /** Registers a service created on its first look-up, under the class name [key]. */
  fun lazyService(area: MockComponentManager, key: String, impl: String, p: Project?, overrides: Boolean = false) {
    if (overrides) area.picoContainer.unregisterComponent(key)
    area.picoContainer.registerComponent(object : ComponentAdapter {
      val instance by lazy { make(load(impl), p) }
      override fun getComponentKey() = key
      override fun getComponentImplementation() = load(impl)
      override fun getComponentInstance() = instance
    })
  }
}

/** Reads a plug-in descriptor (with its config-file and xi:include parts) and registers what it declares. */
class Plugin(val h: Host) {
  private val roots = mutableListOf<Element>()
  private val rootUrls = mutableListOf<URL>()
  private lateinit var pd: DefaultPluginDescriptor

  private fun read(url: URL?, name: String) {
    if (url == null) return log("no descriptor $name")
    val e = try {
      DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.toString()).documentElement
    } catch (t: Throwable) { return log("cannot read descriptor $url", t) }
    roots += e
    rootUrls += url
    for (k in e.kids()) (if (k.tagName == "depends") k.a("config-file") else if (k.tagName.endsWith("include")) k.a("href") else null)?.let {
      read(if (it.startsWith("/")) h.loader.getResource(it.drop(1)) else URL(url, it), it)
    }
  }

  fun load(descriptor: String) {
    read(File(descriptor).takeIf { it.isFile }?.toURI()?.toURL() ?: h.loader.getResource(descriptor.removePrefix("/")), descriptor)
    val top = roots.firstOrNull()
    val id = listOf("id", "name").firstNotNullOfOrNull { t -> top?.kids(t)?.firstOrNull()?.textContent?.trim()?.ifEmpty { null } } ?: "plugin"
    pd = DefaultPluginDescriptor(id)
    val all = roots.flatMap { it.kids() }
    for (e in all.filter { it.tagName == "extensionPoints" }.flatMap { it.kids("extensionPoint") }) safe("extension point ${e.a("name")}") {
      val area = if (e.a("area") == "IDEA_PROJECT") h.project else h.app
      val name = e.a("qualifiedName") ?: "$id.${e.a("name")}"
      val iface = e.a("interface")
      (area.extensionArea as ExtensionsAreaImpl).registerExtensionPoint(name, iface ?: e.a("beanClass")!!,
        if (iface != null) ExtensionPoint.Kind.INTERFACE else ExtensionPoint.Kind.BEAN_CLASS, true)
    }
    val exts = all.filter { it.tagName == "extensions" }.flatMap { x ->
      val ns = x.a("defaultExtensionNs") ?: x.a("xmlns")
      x.kids().map { (if (ns != null) "$ns.${it.tagName}" else it.tagName) to it }
    }.sortedBy { !it.first.endsWith("Service") }
    // The order attribute of an extension is ignored. Extensions are registered with service tags
    // first and otherwise in descriptor order, whereas the IDE sorts them by their order attribute
    // (first, last, before, after).
    for ((name, e) in exts) safe("$name ${e.a("implementation") ?: e.a("serviceImplementation") ?: e.a("id") ?: ""}") { extension(name, e) }
    // Light services are there before the listeners, which may ask for them when they are made.
    lightServices()
    for ((tag, p) in listOf("applicationListeners" to null, "projectListeners" to h.project))
      for (e in all.filter { it.tagName == tag }.flatMap { it.kids("listener") }) safe("listener ${e.a("class")}") { listener(e, p) }
    for (e in all.filter { it.tagName == "actions" }) actions(e, null)
  }

  private fun extension(name: String, e: Element) {
    when (name) {
      "com.intellij.applicationService", "com.intellij.projectService" -> {
        val p = if (name.endsWith("projectService")) h.project else null
        val impl = e.a("serviceImplementation")!!
        // The preload attribute is ignored, so every service is made on its first look-up, whereas
        // the IDE makes a service with preload set to true while starting.
        h.lazyService(p as MockComponentManager? ?: h.app, e.a("serviceInterface") ?: impl, impl, p, e.a("overrides") == "true")
      }
      "com.intellij.postStartupActivity", "com.intellij.backgroundPostStartupActivity", "com.intellij.startupActivity" ->
        h.activities += e.a("implementation")!!
      "com.intellij.toolWindow" -> h.toolWindows += e
      "com.intellij.externalAnnotator" -> h.annotatorElements += e
      "com.intellij.fileType" -> h.fileTypes(FileTypeRegistry.getInstance().findFileTypeByName(e.a("name")!!)!!,
        listOfNotNull(e.a("fileNames"), e.a("extensions")).flatMap { it.split(';') })
      "com.intellij.applicationConfigurable", "com.intellij.projectConfigurable" -> h.configurables += e
      else -> {
        val area = listOf(h.app, h.project).firstOrNull { it.extensionArea.hasExtensionPoint(name) } ?: error("no extension point $name")
        val p = if (area === h.project) h.project else null
        val ep = (area.extensionArea as ExtensionsAreaImpl).getExtensionPoint<Any>(name)
        val impl = e.a("implementation") ?: e.a("instance")
        // The extension is made here, as the descriptor is loaded, whereas the IDE makes an
        // extension only when its point's list is first read.
        val ext = if (ep.javaClass.simpleName.startsWith("Interface")) h.make(h.load(impl!!), p) else fill(h.make(h.load(ep.className), p), e)
        ep.registerExtension(ext, pd, h.root)
      }
    }
  }

  /** Sets a bean's fields from the element's attributes (by @Attribute name or field name). */
  private fun fill(bean: Any, e: Element): Any {
    val fields = generateSequence<Class<*>>(bean.javaClass) { it.superclass }.flatMap { it.declaredFields.asSequence() }.toList()
    for (i in 0 until e.attributes.length) {
      val n = e.attributes.item(i).nodeName
      val v = e.attributes.item(i).nodeValue
      val f = fields.firstOrNull { (it.getAnnotation(Attribute::class.java)?.value?.ifEmpty { null } ?: it.name) == n } ?: continue
      f.isAccessible = true
      // Only attributes are read, and they are set only as Boolean, Int or String values. The
      // IDE's XML binding also fills fields from child tags and converts other field types.
      f.set(bean, when (f.type) {
        Boolean::class.java, java.lang.Boolean::class.java -> v.toBoolean()
        Int::class.java, java.lang.Integer::class.java -> v.toInt()
        else -> v
      })
    }
    (bean as? PluginAware)?.setPluginDescriptor(pd)
    return bean
  }

  private fun listener(e: Element, p: Project?) {
    // The listener is made while the descriptor loads, whereas the IDE makes a declared listener
    // only when a message is first published on its topic.
    val l = h.make(h.load(e.a("class")!!), p)
    val topicName = e.a("topic")!!
    val tc = h.load(topicName)
    val holders = listOfNotNull<Any>(tc) + listOfNotNull(runCatching { tc.getField("Companion").get(null) }.getOrNull())
    val topic = holders.flatMap { o ->
      (if (o is Class<*>) o.fields.filter { java.lang.reflect.Modifier.isStatic(it.modifiers) }.map { it.get(null) }
      else o.javaClass.methods.filter { it.parameterCount == 0 && Topic::class.java.isAssignableFrom(it.returnType) }.map { it.invoke(o) })
    }.filterIsInstance<Topic<*>>().firstOrNull { it.listenerClass == tc }
    @Suppress("UNCHECKED_CAST")
    if (topic != null) (p ?: h.app).messageBus.connect(h.root).subscribe(topic as Topic<Any>, l)
    else log("no Topic field in $topicName; ${l.javaClass.name} gets startup calls only")
    if (p == null) h.appListeners += topicName to l
  }

  private fun actions(e: Element, parent: DefaultActionGroup?) {
    for (k in e.kids()) safe("${k.tagName} ${k.a("id") ?: k.a("ref") ?: ""}") {
      val a = when (k.tagName) {
        "action" -> h.make(h.load(k.a("class")!!), null) as AnAction
        "group" -> (k.a("class")?.let { h.make(h.load(it), null) as AnAction } ?: DefaultActionGroup()).also {
          (it as? ActionGroup)?.isPopup = k.a("popup") == "true"
        }
        "reference" -> h.actions.getAction(k.a("ref") ?: k.a("id")!!) ?: error("no action ${k.a("ref")}")
        else -> return@safe
      }
      k.a("text")?.let { a.templatePresentation.text = it }
      k.a("description")?.let { a.templatePresentation.description = it }
      if (k.tagName != "reference") h.actions.registerAction(k.a("id") ?: k.a("class") ?: "group${h.actions.byId.size}", a)
      parent?.add(a)
      // The anchor and relative-to-action attributes of add-to-group are ignored, so the action is
      // always appended at the end of the group, whereas the IDE places it by them.
      for (g in k.kids("add-to-group")) h.actions.group(g.a("group-id")!!).add(a)
      if (k.tagName == "group" && a is DefaultActionGroup) actions(k, a)
    }
  }

  /** Registers classes marked @Service (light services) found next to the descriptor, in class folders and in the host's own jar. */
  private fun lightServices() {
    val mark = "Lcom/intellij/openapi/components/Service;"
    val dirs = System.getProperty("java.class.path").split(File.pathSeparator).map(::File).filter { it.isDirectory }
    val jars = rootUrls.mapNotNull { u -> u.toString().takeIf { it.startsWith("jar:file:") }?.let { File(URL(it.removePrefix("jar:").substringBefore("!/")).toURI()) } } +
      listOf(File(javaClass.protectionDomain.codeSource.location.toURI())).filter { it.isFile }
    val classes = dirs.flatMap { d ->
      d.walk().filter { it.name.endsWith(".class") && String(it.readBytes(), Charsets.ISO_8859_1).contains(mark) }.map { it.relativeTo(d).path }.toList()
    } + jars.distinct().flatMap { j ->
      ZipFile(j).use { z -> z.entries().toList().filter { it.name.endsWith(".class") && String(z.getInputStream(it).readBytes(), Charsets.ISO_8859_1).contains(mark) }.map { it.name } }
    }
    for (path in classes) safe("light service $path") {
      val name = path.removeSuffix(".class").replace(File.separatorChar, '.').replace('/', '.')
      val c = Class.forName(name, false, h.loader)
      val ann = c.getAnnotation(Service::class.java) ?: return@safe
      val levels = runCatching { (ann.javaClass.getMethod("value").invoke(ann) as Array<*>).map { it.toString() } }.getOrDefault(emptyList())
      for ((area, p, level) in listOf(Triple(h.project, h.project, "PROJECT"), Triple(h.app, null, "APP")))
        if ((levels.isEmpty() || level in levels) && area.picoContainer.getComponentAdapter(name) == null) h.lazyService(area, name, name, p)
    }
  }
}

/**
 * Puts the core's application behind one that acts as the host's: later runs go to the Swing event thread (the core's mock drops
 * them) unless their expiry condition holds, a task with modal progress runs on the calling thread (the core's mock skips it), saving the
 * settings writes the plain persistent components' states (the core's mock writes nothing), and it is no unit test. Everything else is the core's.
 */
fun hostApplication(root: com.intellij.openapi.Disposable) {
  val core = ApplicationManager.getApplication()
  val types = generateSequence<Class<*>>(core.javaClass) { it.superclass }.flatMap { it.interfaces.asSequence() }.distinct().toList()
  val app = java.lang.reflect.Proxy.newProxyInstance(core.javaClass.classLoader, types.toTypedArray()) { _, m, a ->
    when {
      m.name == "isUnitTestMode" || m.name == "isHeadlessEnvironment" -> false
      m.name == "saveSettings" -> ComponentStore.save()
      m.name == "runProcessWithProgressSynchronously" -> { com.intellij.openapi.progress.ProgressManager.getInstance().runProcess(a[0] as Runnable, com.intellij.openapi.progress.EmptyProgressIndicator()); true }
      m.name == "invokeLater" -> {
        @Suppress("UNCHECKED_CAST") val expired = a.filterIsInstance<com.intellij.openapi.util.Condition<Any?>>().firstOrNull()
        SwingUtilities.invokeLater { if (expired?.value(null) != true) (a[0] as Runnable).run() }
      }
      else -> try { m.invoke(core, *(a ?: emptyArray())) } catch (e: InvocationTargetException) { throw e.targetException }
    }
  } as com.intellij.openapi.application.Application
  ApplicationManager.setApplication(app, root)
}
