// Stand-in for Filament's Camera: exposure, a perspective projection with shift, and a model matrix kept as its entity's transform.
package com.google.android.filament

import kotlin.math.sqrt
import kotlin.math.tan

class Camera internal constructor(private val transforms: TransformManager, val entity: Int) {
    enum class Fov { VERTICAL, HORIZONTAL }

    private val projection = DoubleArray(16)
    private var shiftX = 0.0
    private var shiftY = 0.0
    var aperture = 16f
        private set
    var shutterSpeed = 1f / 125f
        private set
    var sensitivity = 100f
        private set

    fun setExposure(aperture: Float, shutterSpeed: Float, sensitivity: Float) {
        this.aperture = aperture
        this.shutterSpeed = shutterSpeed
        this.sensitivity = sensitivity
    }

    // As in Filament, the projection used for rendering has its far plane at infinity.
    fun setProjection(fovInDegrees: Double, aspect: Double, near: Double, far: Double, direction: Fov) {
        val t = tan(Math.toRadians(fovInDegrees) / 2)
        val (w, h) = if (direction == Fov.VERTICAL) (t * aspect) to t else t to (t / aspect)
        projection.fill(0.0)
        projection[0] = 1 / w
        projection[5] = 1 / h
        projection[10] = -1.0
        projection[11] = -1.0
        projection[14] = -2 * near
    }

    // The shift is in NDC units applied after the projection; 1 moves the image by the whole view.
    fun setShift(xshift: Double, yshift: Double) {
        shiftX = xshift
        shiftY = yshift
    }

    fun lookAt(
        eyeX: Double, eyeY: Double, eyeZ: Double,
        centerX: Double, centerY: Double, centerZ: Double,
        upX: Double, upY: Double, upZ: Double,
    ) {
        // The camera looks down its -z axis.
        val back = normalize(eyeX - centerX, eyeY - centerY, eyeZ - centerZ)
        val side = normalize(cross(doubleArrayOf(upX, upY, upZ), back))
        val up = cross(back, side)
        val m = DoubleArray(16)
        for (i in 0 until 3) {
            m[i] = side[i]
            m[4 + i] = up[i]
            m[8 + i] = back[i]
        }
        m[12] = eyeX; m[13] = eyeY; m[14] = eyeZ; m[15] = 1.0
        setModelMatrix(m)
    }

    fun setModelMatrix(modelMatrix: DoubleArray) {
        val instance = transforms.getInstance(entity)
        transforms.setTransform(instance, FloatArray(16) { modelMatrix[it].toFloat() })
    }

    fun getModelMatrix(out: DoubleArray): DoubleArray {
        val m = transforms.getWorldTransform(transforms.getInstance(entity), FloatArray(16))
        for (i in 0 until 16) out[i] = m[i].toDouble()
        return out
    }

    // Inverse of the rigid model matrix: transposed rotation, rotated and negated translation.
    fun getViewMatrix(out: DoubleArray): DoubleArray {
        val m = getModelMatrix(DoubleArray(16))
        out.fill(0.0)
        for (row in 0 until 3) {
            for (col in 0 until 3) out[col * 4 + row] = m[row * 4 + col]
            out[12 + row] = -(m[row * 4] * m[12] + m[row * 4 + 1] * m[13] + m[row * 4 + 2] * m[14])
        }
        out[15] = 1.0
        return out
    }

    // The projection with the shift applied: x' = x + shift × 2 × w.
    fun getProjectionMatrix(out: DoubleArray): DoubleArray {
        projection.copyInto(out)
        for (col in 0 until 4) {
            out[col * 4] += 2 * shiftX * projection[col * 4 + 3]
            out[col * 4 + 1] += 2 * shiftY * projection[col * 4 + 3]
        }
        return out
    }

    private fun cross(a: DoubleArray, b: DoubleArray) =
        doubleArrayOf(a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0])

    private fun normalize(v: DoubleArray) = normalize(v[0], v[1], v[2])

    private fun normalize(x: Double, y: Double, z: Double): DoubleArray {
        val length = sqrt(x * x + y * y + z * z)
        return doubleArrayOf(x / length, y / length, z / length)
    }
}
