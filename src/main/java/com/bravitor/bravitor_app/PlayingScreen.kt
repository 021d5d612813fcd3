package com.bravitor.bravitor_app

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import app.bios.AccessibilityBridge
import app.bios.SecondScreenManager
import io.flutter.embedding.android.FlutterView

/**
 * 游玩界面：SecondScreenManager 的 play 在另一块屏上起它，显示备屏引擎，网页叠在上面。
 */
class PlayingScreen : Activity() {

    companion object {
        var instance: PlayingScreen? = null
            private set
    }

    private var flutterView: FlutterView? = null
    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val manager = SecondScreenManager.instance
        // Playing already stopped before this screen came up: there is nothing to show.
        val engine = manager?.playEngine ?: run { finish(); return }
        instance = this
        val ui = FlutterView(this).apply { attachToFlutterEngine(engine) }
        // 网页先藏着，web 调用时才摆出来
        val web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = WebViewClient()
            visibility = View.GONE
        }
        setContentView(FrameLayout(this).apply {
            addView(ui)
            addView(web)
        })
        flutterView = ui
        webView = web
        val ground = manager.groundColor()
        if (ground != 0) window.setBackgroundDrawable(ColorDrawable(ground))
        // The presentation and SecondWindow are resumed by the manager; this screen resumes the
        // engine itself.
        engine.lifecycleChannel.appIsResumed()
        AccessibilityBridge.register(this, engine)
    }

    override fun onResume() {
        super.onResume()
        // 界面起来了，回复还在等的 play
        SecondScreenManager.instance?.completePending()
    }

    override fun onDestroy() {
        flutterView?.detachFromFlutterEngine()
        flutterView = null
        if (instance === this) instance = null
        // The manager always destroys the web view before it finishes this screen. A web view still
        // here means the screen was closed some other way (back, the system), so playing ends.
        if (webView != null && !isChangingConfigurations) {
            destroyWebView()
            SecondScreenManager.instance?.onPlayingClosed()
        }
        super.onDestroy()
    }

    /** Places the web view at the given pixels over the Flutter view and loads [url]. */
    fun showWebView(url: String, left: Int, top: Int, width: Int, height: Int) {
        val web = webView ?: return
        web.layoutParams = FrameLayout.LayoutParams(width, height).apply {
            leftMargin = left
            topMargin = top
        }
        web.visibility = View.VISIBLE
        web.loadUrl(url)
    }

    fun hideWebView() {
        webView?.visibility = View.GONE
    }

    fun goBack() {
        webView?.goBack()
    }

    fun reload() {
        webView?.reload()
    }

    fun destroyWebView() {
        val web = webView ?: return
        webView = null
        (web.parent as? FrameLayout)?.removeView(web)
        web.destroy()
    }
}
