// Stand-in for Flutter's TextureRegistry: only the image-texture kind the app uses.
package io.flutter.view

import android.media.Image

interface TextureRegistry {
    fun createImageTexture(): ImageTextureEntry

    interface ImageTextureEntry {
        fun id(): Long
        fun pushImage(image: Image?)
        fun release()
    }
}
