// Stand-in for the host's project templates: each writes a Gradle project of plain files (settings and build scripts, and for
// an activity its source and manifest) into a folder.
package com.android.tools.idea.wizard.template

import java.nio.file.Files
import java.nio.file.Path

/** A template the wizard renders a new project from. */
interface Template {
  val name: String

  /** The files of a project named [projectName] with package [packageName], by path relative to its folder. */
  fun files(projectName: String, packageName: String): Map<String, String>

  /** Writes the files into [folder]. */
  fun render(folder: Path, projectName: String, packageName: String) = files(projectName, packageName).forEach { (path, text) ->
    Files.createDirectories(folder.resolve(path).parent)
    Files.writeString(folder.resolve(path), text)
  }

  /** A project with an app module and no activity. */
  object NoActivity : Template {
    override val name = "No Activity"

    override fun files(projectName: String, packageName: String) = mapOf(
      "settings.gradle.kts" to "rootProject.name = \"$projectName\"\ninclude(\":app\")\n",
      "build.gradle.kts" to "plugins {\n  alias(libs.plugins.android.application) apply false\n  alias(libs.plugins.kotlin.android) apply false\n}\n",
      "gradle/libs.versions.toml" to "[versions]\nagp = \"8.7.0\"\nkotlin = \"2.0.21\"\n\n[plugins]\n" +
        "android-application = { id = \"com.android.application\", version.ref = \"agp\" }\n" +
        "kotlin-android = { id = \"org.jetbrains.kotlin.android\", version.ref = \"kotlin\" }\n",
      "app/build.gradle.kts" to "plugins {\n  alias(libs.plugins.android.application)\n  alias(libs.plugins.kotlin.android)\n}\n\n" +
        "android {\n  namespace = \"$packageName\"\n  compileSdk = 35\n  defaultConfig {\n    applicationId = \"$packageName\"\n" +
        "    minSdk = 24\n    targetSdk = 34\n  }\n}\n",
      "app/src/main/AndroidManifest.xml" to "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\">\n  <application android:label=\"$projectName\" />\n</manifest>\n",
    )
  }

  /** The same project with one empty activity. */
  object EmptyActivity : Template {
    override val name = "Empty Activity"

    override fun files(projectName: String, packageName: String) = NoActivity.files(projectName, packageName) + mapOf(
      "app/src/main/AndroidManifest.xml" to "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\">\n" +
        "  <application android:label=\"$projectName\">\n    <activity android:name=\".MainActivity\" android:exported=\"true\">\n" +
        "      <intent-filter>\n        <action android:name=\"android.intent.action.MAIN\" />\n" +
        "        <category android:name=\"android.intent.category.LAUNCHER\" />\n      </intent-filter>\n    </activity>\n  </application>\n</manifest>\n",
      "app/src/main/java/${packageName.replace('.', '/')}/MainActivity.kt" to
        "package $packageName\n\nimport android.app.Activity\n\nclass MainActivity : Activity()\n",
    )
  }
}
