package app.bios

import android.content.Context
import android.view.accessibility.AccessibilityManager
import io.flutter.embedding.engine.FlutterEngine
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Tells an engine's Dart side the system's accessibility state (semantics on while accessibility
 * is, accessible navigation while touch exploration is) and follows its changes. Each engine is
 * registered once; later calls for it do nothing.
 */
object AccessibilityBridge {
    /** Flutter's AccessibilityFeature flag for accessible navigation. */
    private const val ACCESSIBLE_NAVIGATION = 1

    private val registered = WeakHashMap<FlutterEngine, Unit>()

    fun register(context: Context, engine: FlutterEngine) {
        synchronized(registered) {
            if (registered.containsKey(engine)) return
            registered[engine] = Unit
        }
        val manager = context.applicationContext.getSystemService(AccessibilityManager::class.java) ?: return
        send(manager, engine)
        // The listeners hold the engine weakly and drop themselves once it is gone.
        val ref = WeakReference(engine)
        lateinit var onState: AccessibilityManager.AccessibilityStateChangeListener
        lateinit var onTouch: AccessibilityManager.TouchExplorationStateChangeListener
        val follow = {
            val alive = ref.get()
            if (alive == null) {
                manager.removeAccessibilityStateChangeListener(onState)
                manager.removeTouchExplorationStateChangeListener(onTouch)
            } else {
                send(manager, alive)
            }
        }
        onState = AccessibilityManager.AccessibilityStateChangeListener { follow() }
        onTouch = AccessibilityManager.TouchExplorationStateChangeListener { follow() }
        manager.addAccessibilityStateChangeListener(onState)
        manager.addTouchExplorationStateChangeListener(onTouch)
    }

    private fun send(manager: AccessibilityManager, engine: FlutterEngine) {
        engine.renderer.setSemanticsEnabled(manager.isEnabled)
        engine.renderer.setAccessibilityFeatures(if (manager.isTouchExplorationEnabled) ACCESSIBLE_NAVIGATION else 0)
    }
}
