/*
 * Turns accelerometer and gyroscope events into a six-slot motion array remapped to the screen
 * rotation and passes it to onMotion. After start, a main-thread task reads wanted() every second
 * and registers only the sensors its bitmask asks for: bit 1 selects the accelerometer and bit 2
 * the gyroscope. activeMask records what is currently registered. stop cancels the polling and
 * unregisters everything.
 */
package app.bios

import android.app.Activity
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface

// ===== 体感传感器 =====
class OrientationSensor(
    private val activity: Activity,
    private val wanted: () -> Int,
    private val onMotion: (FloatArray) -> Unit,
) : SensorEventListener {

    private val sensorManager =
        activity.getSystemService(SensorManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    private var activeMask = 0
    /**
     * Slots 0–2 hold acceleration in units of g and slots 3–5 hold gyroscope rates. The same array
     * is passed to onMotion on every event.
     */
    private val motionValues = floatArrayOf(0f, 0f, -1f, 0f, 0f, 0f)

    // 每秒按需要的传感器掩码重新注册
    private val pollTask = object : Runnable {
        override fun run() {
            applySensorMask(wanted())
            handler.postDelayed(this, 1000)
        }
    }

    private fun getDisplayRotation(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            activity.display?.rotation ?: 0
        else
            @Suppress("DEPRECATION") activity.windowManager.defaultDisplay.rotation

    private fun applySensorMask(mask: Int) {
        val sm = sensorManager ?: return
        // An unchanged mask returns early, so the per-second poll does not re-register sensors. A
        // change unregisters both sensors before registering the new set.
        if (mask == activeMask) return
        sm.unregisterListener(this)
        activeMask = mask
        val accel = mask and 1 != 0
        val gyro = mask and 2 != 0
        if (accel) {
            sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
                sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
            }
        }
        if (gyro) {
            sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE)?.let {
                sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
            }
        }
        if (mask != 0) Log.i("BravitorPlayer", "体感: accelerometer $accel, gyroscope $gyro")
    }

    fun start() {
        // Removing the task first keeps repeated start calls from stacking several polling loops.
        handler.removeCallbacks(pollTask)
        handler.post(pollTask)
    }

    fun stop() {
        handler.removeCallbacks(pollTask)
        // Mask 0 unregisters all sensors and resets activeMask, so a later start registers afresh.
        applySensorMask(0)
    }

    override fun onSensorChanged(event: SensorEvent) {
        val v = event.values
        if (v.size < 3) return
        val rawX = v[0]; val rawY = v[1]; val rawZ = v[2]
        // 按屏幕方向重新映射传感器的 x / y 轴
        val rot = getDisplayRotation()
        // Axes are swapped or negated per rotation. For example, raw (x=1, y=2) gives sx=2, sy=1
        // at ROTATION_90, but sx=-1, sy=2 when unrotated.
        val (sx, sy) = when (rot) {
            Surface.ROTATION_90 -> rawY to rawX
            Surface.ROTATION_180 -> rawX to -rawY
            Surface.ROTATION_270 -> -rawY to -rawX
            else -> -rawX to rawY
        }
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                // Dividing by minus gravity gives units of g with the sign flipped. For example,
                // rawZ 9.81 stores -1 in slot 1.
                motionValues[0] = sx / -SensorManager.GRAVITY_EARTH
                motionValues[1] = rawZ / -SensorManager.GRAVITY_EARTH
                motionValues[2] = sy / -SensorManager.GRAVITY_EARTH
            }
            Sensor.TYPE_GYROSCOPE -> {
                motionValues[3] = sx
                motionValues[4] = rawZ
                motionValues[5] = sy
            }
            else -> return
        }
        onMotion(motionValues)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
