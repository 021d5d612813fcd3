package app.bios

import com.google.android.filament.Engine
import com.google.android.filament.gltfio.Gltfio

/**
 * Each invoke creates a new Filament Engine.
 */
internal object EngineFactory : () -> Engine {
  override fun invoke(): Engine {
    // Runs before the engine is created.
    Gltfio.init()
    return Engine.create()
  }
}
