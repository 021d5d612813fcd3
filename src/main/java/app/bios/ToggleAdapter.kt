package app.bios

import io.flutter.plugin.common.MethodChannel

/**
 * Forwards the Boolean unchanged to result.success on each invoke.
 */
internal class ToggleAdapter(private val result: MethodChannel.Result) : (Boolean) -> Unit {
  override fun invoke(succeeded: Boolean) { result.success(succeeded) }
}
