// Stand-in for Filament's SwapChainFlags: the configuration bits of a swap chain.
package com.google.android.filament

object SwapChainFlags {
    const val CONFIG_TRANSPARENT = 0x1L
    const val CONFIG_READABLE = 0x2L
}
