// Stand-in for Flutter's FlutterEngineGroup: each call makes a new engine and records the entry point it runs.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngineGroup(context: Context) {
    fun createAndRunEngine(context: Context, dartEntrypoint: DartExecutor.DartEntrypoint): FlutterEngine =
        FlutterEngine(context).also { it.dartExecutor.entrypoint = dartEntrypoint }
}
