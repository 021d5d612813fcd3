// Stand-in for Filament's Viewport: a rectangle in pixels, origin at the bottom left.
package com.google.android.filament

class Viewport(
    @JvmField val left: Int,
    @JvmField val bottom: Int,
    @JvmField val width: Int,
    @JvmField val height: Int,
)
