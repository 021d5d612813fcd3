package com.bravitor.bravitor_app

import android.content.Intent
import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity as the system would and plays Dart's side of its channels. */
class LauncherRig(intent: Intent? = null) {
    val controller = withActivityContexts {
        (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
            else Robolectric.buildActivity(MainActivity::class.java, intent)).setup()
    }
    val activity: MainActivity get() = controller.get()
    val dart: DartExecutor = activity.flutterEngine!!.dartExecutor

    /** Calls [method] on [channel] from Dart and waits (at most 5 s) for the answer. */
    fun call(channel: String, method: String, args: Map<String, Any?>? = null): DartExecutor.Reply {
        val reply = dart.callFromDart(channel, method, args)
        val end = System.currentTimeMillis() + 5000
        while (!reply.done && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(10)
        }
        return reply
    }

    fun device(method: String, args: Map<String, Any?>? = null): Any? = call("bravitor/device", method, args).value

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** What native code sent to Dart on [channel], as method to arguments. */
    fun sent(channel: String): List<Pair<String, Any?>> =
        dart.toDart.toList().filter { it.channel == channel }.map { it.method to it.arguments }

    /** The next activity this one started, with its launch display (-1 when none was asked). */
    fun nextStarted(): Pair<Intent, Int>? {
        val started = shadowOf(activity).nextStartedActivityForResult ?: return null
        return started.intent to (started.options?.getInt("android.activity.launchDisplayId", -1) ?: -1)
    }

    /** Finishes first, so the next test's activity does not hand over to this one and quit. */
    fun close() {
        activity.finish()
        controller.pause().stop().destroy()
    }

    companion object {
        /** As on a device, the activity's context knows its display (onCreate reads it). */
        fun <T> withActivityContexts(build: () -> T): T {
            val key = "robolectric.createActivityContexts"
            val before = System.getProperty(key)
            System.setProperty(key, "true")
            try {
                return build()
            } finally {
                if (before == null) System.clearProperty(key) else System.setProperty(key, before)
            }
        }
    }
}
