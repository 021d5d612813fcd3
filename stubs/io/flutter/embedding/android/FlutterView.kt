// Stand-in for Flutter's FlutterView: a plain view that remembers the engine it shows. As Flutter's,
// it takes focus and hands each key to Dart on flutter/keyevent ("keydown"/"keyup" with the key code).
package io.flutter.embedding.android

import android.content.Context
import android.view.KeyEvent
import android.widget.FrameLayout
import io.flutter.embedding.engine.FlutterEngine

class FlutterView(context: Context) : FrameLayout(context) {
    var attachedFlutterEngine: FlutterEngine? = null
        private set

    init {
        isFocusable = true
        isFocusableInTouchMode = true
    }

    fun attachToFlutterEngine(flutterEngine: FlutterEngine) {
        attachedFlutterEngine = flutterEngine
    }

    fun detachFromFlutterEngine() {
        attachedFlutterEngine = null
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val engine = attachedFlutterEngine ?: return super.dispatchKeyEvent(event)
        engine.dartExecutor.send("flutter/keyevent", if (event.action == KeyEvent.ACTION_DOWN) "keydown" else "keyup", event.keyCode)
        return true
    }
}
