package app.bios

/**
 * Forwards the Boolean unchanged to result.b on each invoke.
 */
private class ToggleAdapter(private val result: k4.k_2.d_2) : (Boolean) -> Unit {
  override fun invoke(enabled: Boolean) { result.b(enabled) }
}
