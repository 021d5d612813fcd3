// Stand-in for the Flutter engine's FlutterInjector (the engine is not served): only what the app calls.
package io.flutter

import io.flutter.embedding.engine.loader.FlutterLoader

class FlutterInjector private constructor() {
    private val loader = FlutterLoader()

    fun flutterLoader(): FlutterLoader = loader

    companion object {
        private val shared = FlutterInjector()

        @JvmStatic
        fun instance(): FlutterInjector = shared
    }
}
