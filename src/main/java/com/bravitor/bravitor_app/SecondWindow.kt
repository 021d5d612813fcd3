/*
 * Shows the second engine in a full activity: it attaches a FlutterView to the manager's
 * secondEngine and registers accessibility for it. The view takes no focus, so keys still reach
 * the main activity. The manager reaches the live window through instance and calls release before
 * closing it. onDestroy calls release again, and because release nulls the view, the engine is
 * detached only once.
 */
package com.bravitor.bravitor_app

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import app.bios.AccessibilityBridge
import app.bios.SecondScreenManager
import io.flutter.embedding.android.FlutterView

/**
 * 备屏是 0 号屏时，SecondScreenManager 用这个活动代替 Presentation 来显示备屏引擎。
 */
class SecondWindow : Activity() {

    companion object {
        var instance: SecondWindow? = null
            private set
    }

    private var flutterView: FlutterView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val manager = SecondScreenManager.instance
        // The window was closed again before it came up: there is nothing to show.
        val engine = manager?.secondEngine ?: run { finish(); return }
        // Set only after the engine is known, so instance never points at a window that finished
        // at once.
        instance = this
        // 同 Presentation：视图不拿焦点，按键留给主活动
        val ui = FlutterView(this).apply {
            isFocusable = false
            isFocusableInTouchMode = false
            attachToFlutterEngine(engine)
        }
        setContentView(ui)
        flutterView = ui
        val ground = manager.groundColor()
        if (ground != 0) window.setBackgroundDrawable(ColorDrawable(ground))
        AccessibilityBridge.register(this, engine)
    }

    /** 放开备屏引擎；关窗前由 SecondScreenManager 调用 */
    fun release() {
        flutterView?.detachFromFlutterEngine()
        flutterView = null
    }

    override fun onDestroy() {
        release()
        // A newer window may already have taken instance, so it is cleared only while it still
        // points here.
        if (instance === this) instance = null
        super.onDestroy()
    }
}
