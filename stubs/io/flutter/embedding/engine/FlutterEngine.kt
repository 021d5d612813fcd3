// Stand-in for Flutter's FlutterEngine: no Dart VM; its DartExecutor is where a run or a test
// plays the Dart side of the method channels.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.renderer.FlutterRenderer
import io.flutter.embedding.engine.systemchannels.LifecycleChannel

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val renderer = FlutterRenderer()
    val lifecycleChannel = LifecycleChannel(dartExecutor)
    fun destroy() {
        renderer.detach()
        renderer.releaseAll()
    }
}
