package support

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import com.bravitor.bravitor_app.MicCallback
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import kotlin.math.sqrt

/**
 * Blow detection from the microphone. As the stream handler of "bravitor/blow" it listens while
 * Dart does and sends one event per blow: the loudest level of it, 0..1. The handler made by
 * [handler] answers "bravitor/mic": whether the permission is there, and asks for it.
 */
class MicPlugin : EventChannel.StreamHandler {
    @Volatile private var running: Thread? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        val context = appContext
        if (context == null || !hasPermission(context)) {
            events.error("permission", "RECORD_AUDIO not granted", null)
            return
        }
        onCancel(null)
        val main = Handler(Looper.getMainLooper())
        val thread = Thread({ listen(events, main) }, "blow")
        running = thread
        thread.start()
    }

    override fun onCancel(arguments: Any?) {
        val thread = running ?: return
        running = null
        thread.interrupt()
    }

    private fun listen(events: EventChannel.EventSink, main: Handler) {
        val size = maxOf(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT), CHUNK * 2)
        val recorder = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size)
        } catch (e: Exception) {
            main.post { events.error("mic", e.toString(), null) }
            return
        }
        try {
            recorder.startRecording()
            val chunk = ShortArray(CHUNK)
            // Chunks in a row at or above the threshold, and the loudest of them.
            var loud = 0
            var peak = 0.0
            while (running === Thread.currentThread()) {
                val read = recorder.read(chunk, 0, CHUNK)
                if (read <= 0) break
                val level = level(chunk, read)
                if (level >= THRESHOLD) {
                    loud++
                    peak = maxOf(peak, level)
                    // One event per blow, when it has lasted long enough to not be a knock or a word.
                    if (loud == BLOW_CHUNKS) {
                        val strength = peak
                        main.post { if (running != null) events.success(strength) }
                    }
                } else {
                    loud = 0
                    peak = 0.0
                }
            }
        } catch (e: Exception) {
            main.post { events.error("mic", e.toString(), null) }
        } finally {
            runCatching { recorder.stop() }
            recorder.release()
        }
    }

    /** RMS of the first [count] samples, 0..1 of full scale. */
    private fun level(samples: ShortArray, count: Int): Double {
        var sum = 0.0
        for (i in 0 until count) sum += samples[i].toDouble() * samples[i]
        return sqrt(sum / count) / 32768.0
    }

    companion object {
        private const val RATE = 16000
        /** 50 ms at [RATE]. */
        private const val CHUNK = 800
        /** A blow is loud broadband noise: RMS level at least this, for [BLOW_CHUNKS] chunks. */
        private const val THRESHOLD = 0.25
        private const val BLOW_CHUNKS = 3

        private var appContext: Context? = null

        fun init(context: Context) {
            appContext = context.applicationContext
        }

        fun hasPermission(context: Context): Boolean =
            context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

        /** "hasPermission" answers at once; "request" asks the user through [callback] unless granted. */
        fun handler(activity: Activity, callback: MicCallback): MethodChannel.MethodCallHandler =
            MethodChannel.MethodCallHandler { call, result ->
                when (call.method) {
                    "hasPermission" -> result.success(hasPermission(activity))
                    "request" -> if (hasPermission(activity)) result.success(true) else callback.request(result)
                    else -> result.notImplemented()
                }
            }
    }
}
