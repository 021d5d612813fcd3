// Stand-in for Filament's Box: an axis-aligned bounding box as centre and half extent.
package com.google.android.filament

class Box() {
    val center = FloatArray(3)
    val halfExtent = FloatArray(3)

    internal fun setMinMax(min: FloatArray, max: FloatArray) {
        for (i in 0 until 3) {
            center[i] = (min[i] + max[i]) / 2
            halfExtent[i] = (max[i] - min[i]) / 2
        }
    }

    internal fun copyTo(out: Box): Box {
        center.copyInto(out.center)
        halfExtent.copyInto(out.halfExtent)
        return out
    }
}
