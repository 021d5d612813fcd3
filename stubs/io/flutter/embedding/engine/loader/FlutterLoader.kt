// Stand-in for Flutter's FlutterLoader: Flutter assets live under flutter_assets/ in the APK's assets.
package io.flutter.embedding.engine.loader

class FlutterLoader {
    fun findAppBundlePath(): String = "flutter_assets"

    fun getLookupKeyForAsset(asset: String): String = findAppBundlePath() + "/" + asset
}
