package app.bios

import com.google.android.filament.Engine

/**
 * Each invoke creates a new Filament Engine.
 */
internal object EngineFactory : () -> Engine {
  override fun invoke(): Engine {
    // Runs before the engine is created.
    q2.a_2.a()
    return Engine.create()
  }
}
