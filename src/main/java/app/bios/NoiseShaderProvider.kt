/*
 * Builds a 96-pixel square of faint black and white specks, about half of each, and returns a
 * shader that tiles it in both directions.
 */
package app.bios

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Color
import android.graphics.Shader
import java.util.Random

internal object NoiseShaderProvider : () -> BitmapShader {
  override fun invoke(): BitmapShader {
    val size = 96
    // The fixed seed makes the pattern identical on every call.
    val random = Random(7)
    val pixels = IntArray(size * size) {
      if (random.nextInt(256) < 128) {
        Color.argb(10 + random.nextInt(8), 0, 0, 0)
      } else {
        Color.argb(8 + random.nextInt(8), 255, 255, 255)
      }
    }
    val bmp = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    return BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
  }
}
