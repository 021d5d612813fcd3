// Stand-in for Flutter's FlutterView: a plain view that remembers the engine it shows.
package io.flutter.embedding.android

import android.content.Context
import android.widget.FrameLayout
import io.flutter.embedding.engine.FlutterEngine

class FlutterView(context: Context) : FrameLayout(context) {
    var attachedFlutterEngine: FlutterEngine? = null
        private set

    fun attachToFlutterEngine(flutterEngine: FlutterEngine) {
        attachedFlutterEngine = flutterEngine
    }

    fun detachFromFlutterEngine() {
        attachedFlutterEngine = null
    }
}
