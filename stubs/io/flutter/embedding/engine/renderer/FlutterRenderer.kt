// Stand-in for Flutter's FlutterRenderer: hands out image textures and keeps the last image pushed to each.
package io.flutter.embedding.engine.renderer

import android.media.Image
import io.flutter.view.TextureRegistry
import java.util.concurrent.atomic.AtomicLong

class FlutterRenderer : TextureRegistry {
    private val nextId = AtomicLong(1)
    val textures = java.util.concurrent.ConcurrentHashMap<Long, Entry>()

    override fun createImageTexture(): TextureRegistry.ImageTextureEntry =
        Entry(nextId.getAndIncrement()).also { textures[it.id()] = it }

    fun releaseAll() = textures.values.toList().forEach { it.release() }

    // Cleared when the engine is destroyed: Flutter's JNI is detached then, and a frame pushed throws.
    @Volatile var attached = true
        private set

    fun detach() {
        attached = false
    }

    /** What Dart was last told of the system's accessibility: semantics on, and the feature flags. */
    @Volatile var semantics = false
        private set
    @Volatile var accessibilityFeatures = 0
        private set

    fun setSemanticsEnabled(enabled: Boolean) {
        semantics = enabled
    }

    fun setAccessibilityFeatures(flags: Int) {
        accessibilityFeatures = flags
    }

    inner class Entry(private val id: Long) : TextureRegistry.ImageTextureEntry {
        @Volatile var image: Image? = null
            private set
        @Volatile var pushed = 0
            private set

        override fun id(): Long = id

        override fun pushImage(image: Image?) {
            check(attached) { "Cannot execute operation because FlutterJNI is not attached to native." }
            this.image?.close()
            this.image = image
            pushed++
        }

        override fun release() {
            image?.close()
            image = null
            textures.remove(id)
        }
    }
}
