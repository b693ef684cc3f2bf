// Stand-in for the host's Android icons: each a solid shape from a small image of the stand-in's resources.
package icons

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

object StudioIcons {
  object Profiler {
    object Toolbar {
      @JvmField val RECORD: Icon = IconLoader.getIcon("/studio/profiler/record.svg", StudioIcons::class.java)
      @JvmField val STOP_RECORDING: Icon = IconLoader.getIcon("/studio/profiler/stopRecording.svg", StudioIcons::class.java)
      @JvmField val STOP_SESSION: Icon = IconLoader.getIcon("/studio/profiler/stopSession.svg", StudioIcons::class.java)
    }
  }
}
