package app.bios

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display
import java.util.Locale

/** Helpers for finding the display an emulator should render on. On the supported Anbernic
 *  models displays are counted differently than on other devices. */
object DisplayHelper {
    /** True if this device is one of the supported Anbernic models. */
    val isSupported: Boolean get() = supportedDevice.value

    private val supportedDevice: Lazy<Boolean> = lazy {
        val model = Build.MODEL.replace('_', ' ').trim().uppercase(Locale.ROOT)
        Build.MANUFACTURER.equals("Anbernic", ignoreCase = true) &&
            model in setOf("", "")
    }

    /** A debug description of the given displays, separated by "; ".
     *  `Display.getType()` is read reflectively; if that fails, the failure's class name is
     *  shown instead. */
    fun describeDisplays(displays: Array<Display>): String = displays.joinToString("; ") {
        val type = try {
            Display::class.java.getMethod("getType").invoke(it)
        } catch (e: Throwable) {
            "? (${e.javaClass.simpleName})"
        }
        "${it.displayId} \"${it.name}\" type=$type external=${isExternal(it)} state=${it.state}"
    }

    /** True if [display] reports type 2 or 3; on a supported device type 2 doesn't count.
     *  `Display.getType()` is read reflectively, falling back to false if that fails. */
    fun isExternal(display: Display): Boolean {
        return try {
            val type = Display::class.java.getMethod("getType").invoke(display) as Int
            if (type == 2 && supportedDevice.value) false else type in 2..3
        } catch (_: Throwable) {
            false
        }
    }

    /** Returns true if [displayId] should be considered external: any ID but `0` on a supported
     *  device, otherwise only `0`. */
    fun isExternalId(displayId: Int): Boolean = if (supportedDevice.value)
        displayId != Display.DEFAULT_DISPLAY else displayId == Display.DEFAULT_DISPLAY

    /** On a supported device, returns the first display that isn't the default one and isn't
     *  switched off. Returns null on other devices or when there is no such display. */
    fun findExternalDisplay(context: Context): Display? {
        if (!supportedDevice.value) return null
        val dm = context.getSystemService(DisplayManager::class.java) ?: return null
        return dm.displays.firstOrNull {
            it.displayId != Display.DEFAULT_DISPLAY && it.state != Display.STATE_OFF
        }
    }
}
