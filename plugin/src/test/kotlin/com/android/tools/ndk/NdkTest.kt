/*
 * Runs the C/C++ and CMake support through the plug-in descriptor loaded into a Host, on a
 * core-environment project whose base directory is a new temporary folder. Tests write files into
 * that folder and then query what the registered extensions do with them: CMake highlighting,
 * completion and formatting, JNI renaming, conversion of run configurations, and the C/C++
 * language helper. Writing Gradle build files changes the outcome, so tests assert both before and
 * after writing them. One disposable per test instance holds the environment and is disposed after
 * each test.
 */
package com.android.tools.ndk

import com.android.sml.host.Host
import com.android.sml.host.Plugin
import com.android.tools.ndk.jni.inspections.SpecializeJniMethodNameFix
import com.android.tools.ndk.jni.model.JvmMethodInfo
import com.android.tools.ndk.jni.model.MethodInfo
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.conversion.ConverterProvider
import com.intellij.mock.MockProject
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiMethod
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.psi.codeStyle.PlainCodeStyleManager
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.workspace.OCLanguageKindCalculatorHelper
import com.jetbrains.cmake.CMakeFileType
import com.jetbrains.cmake.registerCMake
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

/** The C/C++ and CMake support as the descriptor registers it, on a project folder with a CMake file. */
class NdkTest {
  private val disposable = Disposer.newDisposable()
  private val env = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES)
  private val project = env.project as MockProject
  private val dir = Files.createTempDirectory("ndk").toFile()
  private val fs = LocalFileSystem.getInstance()

  init {
    registerCMake(env.projectEnvironment.environment)
    // Maps the cpp extension to the plain-text file type in this environment.
    env.projectEnvironment.environment.registerFileType(PlainTextFileType.INSTANCE, "cpp")
    project.setBaseDir(fs.refreshAndFindFileByPath(dir.path))
    // A plain code style manager gives reformatText a CodeStyleManager to go through; the CMake
    // formatting comes from the loaded extensions.
    project.registerService(CodeStyleManager::class.java, PlainCodeStyleManager(project))
    // The descriptor is loaded last, after the file types, base directory and services it relies
    // on are in place.
    Plugin(Host(project, fs, disposable)).load("META-INF/plugin.xml")
  }

  @AfterEach
  fun tearDown() = Disposer.dispose(disposable)

  /**
   * Writes a file under the temp folder, creating parent folders first, and returns its virtual
   * file; the !! throws if the file system cannot find it.
   */
  private fun file(name: String, text: String) = File(dir, name).apply { parentFile.mkdirs(); writeText(text) }.let { fs.findFileByIoFile(it)!! }

  @Test
  fun `a CMake file is left plain and unformatted until a module declares its CMake build, then coloured, completed and reformatted through the registered extensions`() {
    file("settings.gradle.kts", "include(\":app\")\n")
    val cmake = file("app/src/main/cpp/CMakeLists.txt", "cmake_minimum_required(VERSION 3.22)\n# native code\nif(ANDROID)\nadd_library(native SHARED \"native.cpp\")   \nadd_\nendif()\n")
    // Lexes the current document text with the file's syntax highlighter and collects, in order,
    // the tokens highlighted as KEYWORD; a null token type marks the end of input.
    fun keywords(): List<String> {
      val highlighter = SyntaxHighlighterFactory.getSyntaxHighlighter(cmake.fileType, project, cmake)!!
      val text = FileDocumentManager.getInstance().getDocument(cmake)!!.text
      val lexer = highlighter.highlightingLexer.apply { start(text, 0, text.length, 0) }
      return buildList { while (lexer.tokenType != null) { if (DefaultLanguageHighlighterColors.KEYWORD in highlighter.getTokenHighlights(lexer.tokenType!!)) add(text.substring(lexer.tokenStart, lexer.tokenEnd)); lexer.advance() } }
    }
    // The file has the CMake type from the start; only the language features wait for the Gradle
    // declaration.
    assertEquals(CMakeFileType, cmake.fileType)
    val document = FileDocumentManager.getInstance().getDocument(cmake)!!
    val editor = EditorFactory.getInstance().createEditor(document, project) as Host.TextAreaEditor
    // Puts the caret right after "add_" on its own line, where completion variants are then
    // requested.
    editor.area.caretPosition = document.text.indexOf("add_\n") + 4
    assertEquals(emptyList<String>(), keywords())
    // Before any module declares a CMake build, no keywords are highlighted and completion offers
    // nothing.
    assertEquals(emptyList<String>(), editor.insight!!.variants())
    fun reformat() = WriteCommandAction.runWriteCommandAction(project) {
      CodeStyleManager.getInstance(project).reformatText(PsiManager.getInstance(project).findFile(cmake)!!, 0, document.textLength)
    }
    val plain = document.text
    reformat()
    // Reformatting in this state leaves the text exactly as it was.
    assertEquals(plain, document.text)

    // settings.gradle.kts includes :app, and this build file points its cmake path at the
    // CMakeLists.txt, which is what the following assertions depend on.
    file("app/build.gradle.kts", "android {\n  externalNativeBuild {\n    cmake { path = file(\"src/main/cpp/CMakeLists.txt\") }\n  }\n}\n")
    // Four commands are highlighted as keywords; the incomplete "add_" is not one of them.
    assertEquals(listOf("cmake_minimum_required", "if", "add_library", "endif"), keywords())
    // Completion at "add_" lists the add_ commands in alphabetical order.
    assertEquals(listOf("add_compile_options", "add_custom_command", "add_custom_target", "add_definitions", "add_dependencies", "add_executable",
                        "add_library", "add_subdirectory"), editor.insight!!.variants())

    reformat()
    // Reformatting now indents the two lines inside if(ANDROID)…endif() by two spaces and strips
    // the trailing spaces after the add_library call; the other lines stay unchanged.
    assertEquals("cmake_minimum_required(VERSION 3.22)\n# native code\nif(ANDROID)\n  add_library(native SHARED \"native.cpp\")\n  add_\nendif()\n", document.text)
    // The editor is released explicitly so that it does not outlive the test.
    EditorFactory.getInstance().releaseEditor(editor)
  }

  @Test
  fun `the JNI fix renames a native function to the long or short JNI name of the Kotlin or Java method it implements`() {
    val kotlin = PsiManager.getInstance(project).findFile(file("src/Native.kt", "package com.ex_ample\n\nclass Native {\n  external fun sum(a: Int, b: IntArray, name: String?, all: Array<Long>): Long\n}\n"))!!
    val java = PsiManager.getInstance(project).findFile(file("src/Loader.java", "package com.ex_ample;\n\nclass Loader {\n  native void load(String[] paths, boolean lazy);\n}\n"))!!
    // The package names contain an underscore, which JNI names must escape, and the native file
    // starts with the name Java_old for the action to replace.
    val native = file("src/native.cpp", "extern \"C\" JNIEXPORT jlong JNICALL Java_old(JNIEnv* env, jobject obj) {}\n")
    val sum = MethodInfo.fromPsiElement(PsiTreeUtil.findChildOfType(kotlin, KtNamedFunction::class.java)) as JvmMethodInfo
    val load = MethodInfo.fromPsiElement(PsiTreeUtil.findChildOfType(java, PsiMethod::class.java)) as JvmMethodInfo

    // Applies the action with a descriptor whose range runs from "Java_" to the next "(" in the
    // native file, then returns the function name now found between "JNICALL " and "(".
    fun fix(fix: SpecializeJniMethodNameFix): String {
      val document = FileDocumentManager.getInstance().getDocument(native)!!
      val start = document.text.indexOf("Java_")
      fix.applyFix(project, object : ProblemDescriptor {
        override val psiElement: PsiElement = PsiManager.getInstance(project).findFile(native)!!
        override val textRangeInElement = TextRange(start, document.text.indexOf('(', start))
      })
      return document.text.substringAfter("JNICALL ").substringBefore('(')
    }
    // The display name lists the Kotlin parameter types as they are written in the source.
    assertEquals("Specialize to Native.sum(Int, IntArray, String?, Array<Long>)", SpecializeJniMethodNameFix(sum).getName())
    assertEquals("Java_com_ex_1ample_Native_sum__I_3ILjava_lang_String_2_3Ljava_lang_Long_2", fix(SpecializeJniMethodNameFix(sum)))
    // eraseArgs drops the "__" and the signature, leaving the short name.
    assertEquals("Java_com_ex_1ample_Native_sum", fix(SpecializeJniMethodNameFix(sum, eraseArgs = true)))
    // Here "___3" is the "__" separator followed by _3 for String[], and Z stands for boolean.
    assertEquals("Java_com_ex_1ample_Loader_load___3Ljava_lang_String_2Z", fix(SpecializeJniMethodNameFix(load)))
  }

  @Test
  fun `an opened project loses its Java-aware debug configurations once, and a Gradle project's C++ sources get their language`() {
    val workspace = File(dir, ".idea/workspace.xml").apply { parentFile.mkdirs() }
    // The workspace holds two Android run configurations: "app" uses the Native debugger and "old"
    // uses JavaAware.
    workspace.writeText("""<project version="4"><component name="RunManager">
      <configuration name="app" type="AndroidRunConfigurationType"><option name="DEBUGGER_TYPE" value="Native"/></configuration>
      <configuration name="old" type="AndroidRunConfigurationType"><option name="DEBUGGER_TYPE" value="JavaAware"/></configuration>
      </component></project>""")
    // One conversion pass reports a single message, which starts with the asserted text.
    assertTrue(ConverterProvider.convert(dir).single().startsWith("The Java aware C++ debugger is unavailable"))
    // After that pass only the "app" configuration remains in workspace.xml.
    assertEquals(listOf("app"), Regex("configuration name=\"(\\w+)\"").findAll(workspace.readText()).map { it.groupValues[1] }.toList())
    // A second pass finds nothing left to convert and reports nothing.
    assertEquals(emptyList<String>(), ConverterProvider.convert(dir))

    // single() requires exactly one language-kind helper at this extension point.
    val helper = ApplicationManager.getApplication().extensionArea.getExtensionPoint<OCLanguageKindCalculatorHelper>(OCLanguageKindCalculatorHelper.EP_NAME).extensionList.single()
    // Before settings.gradle.kts exists, the helper gives no language even for a .cpp name.
    assertEquals(null, helper.getLanguageByExtension(project, "native.cpp"))
    file("settings.gradle.kts", "include(\":app\")\n")
    // Once the file exists, .cpp maps to CPP and .c to C, while a .h header still gets null.
    assertEquals(listOf(OCLanguageKind.CPP, OCLanguageKind.C, null), listOf("native.cpp", "util.c", "native.h").map { helper.getLanguageByExtension(project, it) })
  }
}
