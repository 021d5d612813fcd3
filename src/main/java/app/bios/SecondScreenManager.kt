/*
 * Runs a second Flutter engine on the "companionMain" Dart entry point and shows it on a second
 * display. It uses a Presentation, or the SecondWindow activity when that display is display 0.
 * The app's "screens" channel (handle) drives it with show, hide, play and send. The companion
 * engine's own channel (handleCall) answers Dart calls and passes "send" messages back to the app.
 * The flags wantShown, resumed, playing and paused decide in refresh whether the second screen is
 * open, so each change to them is followed by refresh. A game session starts PlayingScreen on a
 * chosen display and ends through stopPlaying, onPlayingClosed, a failed moveTo, or onResume
 * finding the game gone after a pause.
 */
package app.bios

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityOptions
import android.app.Presentation
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.Display
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.bravitor.bravitor_app.GameBackdrop
import com.bravitor.bravitor_app.MainActivity
import com.bravitor.bravitor_app.PlayingScreen
import com.bravitor.bravitor_app.SecondWindow
import io.flutter.FlutterInjector
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineGroup
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import support.MicPlugin

/**
 * Constructing one registers the display listener and the app channel handler and makes it the
 * shared instance, so destroy must be called to undo both.
 */
class SecondScreenManager(private val activity: Activity, appMessenger: BinaryMessenger) {

    companion object {
        /**
         * Set on construction and again on each started game; destroy clears it only while it
         * still points at that manager.
         */
        var instance: SecondScreenManager? = null
            private set
    }

    private val appChannel = MethodChannel(appMessenger, "bravitor/screens")

    /**
     * Created on first use, so a manager that never shows or plays creates no engine group.
     */
    private val engineGroupLazy = lazy { FlutterEngineGroup(activity.applicationContext) }

    private val engineGroup: FlutterEngineGroup
        get() = engineGroupLazy.value

    /**
     * Holds "second_ground", so the background colour survives a new manager whose ground starts
     * at 0.
     */
    private val prefsLazy = lazy {
        activity.getSharedPreferences("bravitor_second_screen", Context.MODE_PRIVATE)
    }

    private val prefs: SharedPreferences
        get() = prefsLazy.value

    /**
     * One engine serves both the second screen and a game; playEngine and secondEngine expose it
     * only in the matching state. ensureEngine creates it once and destroy ends it.
     */
    private var engine: FlutterEngine? = null
    private var channel: MethodChannel? = null
    /**
     * Non-null only while the Presentation route is showing; the SecondWindow route is tracked by
     * secondOpen instead.
     */
    private var presentation: Presentation? = null

    // 备屏的背景色，从 send 消息里拿，另存一份到 prefs
    private var ground = 0
    /**
     * Starts true; pause sets it false and onResume sets it back, and refresh keeps the second
     * screen closed while it is false.
     */
    private var resumed = true
    private var wantShown = false
    /**
     * While true, refresh closes the second screen, so the game's display is left to
     * PlayingScreen.
     */
    private var playing = false
    // 游玩界面所在的屏
    private var playingDisplay: Display? = null
    /**
     * Set by onDisplayReady for the second display; unhide, closeBackdrop and onPlayingClosed
     * clear it and refresh.
     */
    private var paused = false
    /**
     * While true, onResume does not treat a missing game as ended; moveTo and suppress set it,
     * onPlayingClosed and clearSuppressed clear it.
     */
    private var suppressed = false
    /**
     * The app's play call, held until completePending answers it once with whether PlayingScreen
     * exists.
     */
    private var pendingResult: MethodChannel.Result? = null
    /**
     * Shared by onWoke (5 s gap) and checkDrawn (10 s gap), so one rebuild also holds off the
     * other.
     */
    private var lastRebuildMs = 0L
    private var secondOpen = false
    /**
     * Set in pause when a game runs or a wanted second screen exists, so the next onResume brings
     * the task forward.
     */
    private var refocusPending = false
    private var lastRefocusMs = 0L
    // closePlaying 时把整个任务退到了后台
    private var closedFromPlaying = false
    /**
     * Marks that the activity paused during a game; onResume reads it to decide whether the game
     * ended.
     */
    private var resumePending = false

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {}
        override fun onDisplayRemoved(displayId: Int) {}
        override fun onDisplayChanged(displayId: Int) {
            // Only the display the presentation is on matters; with no presentation every change
            // is ignored.
            val shown = presentation ?: return
            if (shown.display.displayId != displayId) return
            val state = shown.display.state
            // A wake needs an earlier state that was not ON, so the first report (displayState
            // still -1) never rebuilds.
            val woke = state == Display.STATE_ON &&
                displayState != Display.STATE_ON && displayState != -1
            displayState = state

            val root = activity.window.decorView
            // 屏刚亮起就重建一次，否则过一会儿查一查画没画满
            if (woke) root.postDelayed({ onWoke(shown, "woke") }, 900)
            else {
                // Checked at 300 ms and again at 2 s because layout can settle late; checkDrawn's
                // 10 s limit keeps both from rebuilding.
                root.postDelayed({ checkDrawn(shown) }, 300)
                root.postDelayed({ checkDrawn(shown) }, 2_000)
            }
        }
    }

    // -1 表示还没收到过屏的状态
    private var displayState = -1

    init {
        instance = this
        val manager = activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        manager.registerDisplayListener(displayListener, null)
        // handle answers only the app's calls; the companion engine's calls go to handleCall.
        appChannel.setMethodCallHandler { call, result -> handle(call, result) }
    }

    /**
     * Kept as one object so pause can remove an earlier post before posting again.
     */
    private val refreshRunnable = Runnable { refresh() }

    // 没点名，就拣手机以外第一个屏
    private val secondDisplay: Display? get() {
        // Worked out again on each read: the first presentation display that is not the activity's
        // and not external per DisplayHelper.isExternal. Failing that, display 0 when
        // DisplayHelper.isSupported and the activity is elsewhere, so the phone's own screen
        // becomes the second screen.
        val manager = activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val own = activity.windowManager.defaultDisplay.displayId
        return manager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            .firstOrNull { it.displayId != own && !DisplayHelper.isExternal(it) }
            ?: if (DisplayHelper.isSupported && own != Display.DEFAULT_DISPLAY)
                manager.getDisplay(Display.DEFAULT_DISPLAY)
            else null
    }

    private fun stopPlaying(alsoTellThePhone: Boolean) {
        if (!playing) return
        // Read before playingDisplay is cleared, since it cannot be worked out afterwards.
        val onActivity = playingDisplay?.displayId == activityDisplay().displayId
        playing = false
        playingDisplay = null
        resumePending = false
        // Answers any play call still waiting before PlayingScreen is finished.
        completePending()
        PlayingScreen.instance?.apply {
            destroyWebView()
            finish()
        }
        if (alsoTellThePhone) {
            appChannel.invokeMethod("message", mapOf("action" to "playEnded"))
        }
        // With playing false, refresh may reopen the second screen. The task comes forward after
        // 150 ms, and a game on another display gets one more try 400 ms later.
        refresh()
        requestFocus()
        bringToFrontLater()
        if (!onActivity) activity.window?.decorView?.postDelayed({ bringToFrontLater() }, 400)
    }

    val playEngine: FlutterEngine?
        get() = if (playing) engine else null

    // 窗口开着才有窗口用的引擎
    val secondEngine: FlutterEngine?
        get() = if (secondOpen) engine else null

    /**
     * Creates the engine once and registers on it the channels that second-screen Dart code calls.
     * It also sets channel, so handle's "send" forwarding reaches Dart only after an engine
     * exists.
     */
    private fun ensureEngine(): FlutterEngine {
        engine?.let { return it }

        val entryPoint = DartExecutor.DartEntrypoint(
            FlutterInjector.instance().flutterLoader().findAppBundlePath(),
            "companionMain"
        )
        val fresh = engineGroup.createAndRunEngine(activity, entryPoint)

        // 备屏引擎也注册这几个通道，在 Dart 里调才有回应
        HomeChannel(activity, fresh.dartExecutor.binaryMessenger)
        (activity as? MainActivity)?.let {
            // The feedback, mic and player channels are registered only when the activity is
            // MainActivity.
            MethodChannel(fresh.dartExecutor.binaryMessenger, "bravitor/feedback")
                .setMethodCallHandler(it.feedbackCallHandler)
        }
        EventChannel(fresh.dartExecutor.binaryMessenger, "bravitor/blow").setStreamHandler(MicPlugin())
        (activity as? MainActivity)?.let {
            MethodChannel(fresh.dartExecutor.binaryMessenger, "bravitor/mic")
                .setMethodCallHandler(it.micCallHandler)
        }

        // 只把排屏的几个调用转给主界面
        (activity as? MainActivity)?.let { main ->
            val screenCalls = setOf("screens", "setScreen", "setSwap", "screenChoices", "setPlatformScreen", "resetScreens")
            // The handler is read on each call, so it can be set on MainActivity after this engine
            // is made.
            MethodChannel(fresh.dartExecutor.binaryMessenger, "bravitor/player").setMethodCallHandler { call, result ->
                val player = main.playerCallHandler
                // Only the screen-layout calls go to the main player call handler. Every other call,
                // and any call made while that handler is null, answers notImplemented.
                if (call.method in screenCalls && player != null) player.onMethodCall(call, result) else result.notImplemented()
            }
        }

        // The same channel name as the app's, but on this engine's messenger, so it is a separate
        // channel.
        channel = MethodChannel(fresh.dartExecutor.binaryMessenger, "bravitor/screens").apply {
            setMethodCallHandler { call, result -> handleCall(call, result) }
        }
        engine = fresh
        return fresh
    }

    /**
     * Branches that answer with a value return early. Every other branch, and any unknown method,
     * falls through to success(null), so Dart never gets notImplemented here.
     */
    private fun handleCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "closePlaying" -> {
                // Worked out before the finish, while playingDisplay still points at the game's
                // display.
                val onActivity = playing && playingDisplay?.displayId == activityDisplay().displayId
                PlayingScreen.instance?.apply {
                    destroyWebView()
                    finish()
                }
                // 游玩在本屏时，关掉后把整个任务退到后台
                if (onActivity) {
                    // Lets onResume keep the game when the task returns while the player process
                    // still runs.
                    closedFromPlaying = true
                    activity.moveTaskToBack(true)
                }
            }
            "openApp" -> {
                result.success(openApp(call.argument<String>("package") ?: ""))
                return
            }
            "webReload" -> PlayingScreen.instance?.reload()
            "player" -> {
                // Restricted to this package; a missing slot is sent as 0.
                activity.sendBroadcast(
                    Intent("com.bravitor.bravitor_app.PLAYER_COMMAND").setPackage(activity.packageName)
                        .putExtra("do", call.argument<String>("do"))
                        .putExtra("slot", call.argument<Int>("slot") ?: 0))
            }
            "screenOffMs" -> {
                result.success(ScreenStateTracker.getElapsedTime())
                return
            }
            "web" -> PlayingScreen.instance?.showWebView(
                call.argument<String>("url") ?: "",
                intArg(call, "left"), intArg(call, "top"),
                intArg(call, "width"), intArg(call, "height"))
            "apps" -> {
                // Icons and labels for every launcher app load off the UI thread. The answer goes
                // back on the UI thread, and any failure answers an empty list.
                Thread {
                    val list = try { apps() } catch (e: Exception) { emptyList<Map<String, Any>>() }
                    activity.runOnUiThread { result.success(list) }
                }.start()
                return
            }
            "send" -> appChannel.invokeMethod("message", call.arguments)
            "webBack" -> PlayingScreen.instance?.goBack()
            "webHide" -> PlayingScreen.instance?.hideWebView()
            "uptimeMs" -> {
                result.success(SystemClock.uptimeMillis())
                return
            }
        }
        result.success(null)
    }

    /**
     * Takes any Number, so 12.7 becomes 12; a missing argument gives 0.
     */
    private fun intArg(call: MethodCall, name: String): Int =
        call.argument<Number>(name)?.toInt() ?: 0

    // 列出能启动的 app，图标转成 PNG 字节
    private fun apps(): List<Map<String, Any>> {
        val pm = activity.packageManager
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // 48 dp in pixels; at density 2.75 that is 132 px.
        val size = (48 * activity.resources.displayMetrics.density).toInt()
        // Leaves out this app, keeps the first entry per package and sorts by label.
        return pm.queryIntentActivities(launcher, 0)
            .filter { it.activityInfo.packageName != activity.packageName }
            .distinctBy { it.activityInfo.packageName }
            .map { app ->
                val icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also { bmp ->
                    app.loadIcon(pm).apply { setBounds(0, 0, size, size) }.draw(Canvas(bmp))
                }
                // The icon is drawn into a fresh bitmap and sent as PNG bytes.
                mapOf(
                    "package" to app.activityInfo.packageName,
                    "label" to app.loadLabel(pm).toString(),
                    "icon" to ByteArrayOutputStream().also { icon.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
                )
            }
            .sortedBy { it["label"] as String }
    }

    // 备屏没画满整个屏就重新摆一次，十秒内最多一次
    private fun checkDrawn(shown: Presentation) {
        // Stops if this presentation was replaced, the display is not on, or the window has not
        // been laid out yet (zero size).
        if (presentation !== shown || shown.display.state != Display.STATE_ON) return
        val real = Point().also { shown.display.getRealSize(it) }
        val root = shown.window?.decorView?.takeIf { it.width != 0 && it.height != 0 } ?: return
        val screen = shown.findViewById<View>(android.R.id.content) as? ViewGroup
        val ui = screen?.getChildAt(0)
        // Within 5% counts as full: on a 1920x1080 screen, 1824 wide passes and 1800 fails.
        fun filled(v: View) = v.width >= real.x * 0.95 && v.height >= real.y * 0.95
        // The content's first child is judged only once it has a width.
        if (!filled(root) || (ui != null && ui.width != 0 && !filled(ui))) {
            val now = SystemClock.uptimeMillis()
            // lastRebuildMs is shared with onWoke, which waits 5 s. Here the wait is 10 s.
            if (now - lastRebuildMs >= 10_000) {
                lastRebuildMs = now
                Log.w("Bravitor", "second screen drawn ${root.width}x${root.height} (view " +
                    "${ui?.width}x${ui?.height}) on a ${real.x}x${real.y} screen: made again")
                // closeSecond then refresh shows a brand-new presentation on the same display.
                closeSecond()
                refresh()
            }
        }
    }

    /**
     * Closes whichever route is open, SecondWindow first. In both cases the engine is told it is
     * paused.
     */
    private fun closeSecond() {
        if (secondOpen) {
            secondOpen = false
            SecondWindow.instance?.apply { release(); finish() }
            engine?.lifecycleChannel?.appIsPaused()
            return
        }
        val shown = presentation ?: return
        // Cleared before dismiss, so showSecond's dismiss listener sees it is no longer current
        // and does not refresh again.
        presentation = null
        val flutterView = (shown.findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) as? FlutterView
        // Detached before dismiss so the engine is free for the next view.
        flutterView?.detachFromFlutterEngine()
        shown.dismiss()
        engine?.lifecycleChannel?.appIsPaused()
    }

    private fun refresh() {
        // Shown only when all four conditions hold; any one failing closes it.
        if (wantShown && resumed && !playing && !paused) showSecond() else closeSecond()
    }

    fun unhide() {
        if (!paused) return
        paused = false
        refresh()
        requestFocus()
        bringToFrontLater()
    }

    /**
     * Launches on the game's display if one is set, else on the second display. It returns false
     * with no display, no launch intent, or a failed start.
     */
    private fun openApp(pkg: String): Boolean {
        val target = playingDisplay ?: secondDisplay ?: return false
        val launch = activity.packageManager.getLaunchIntentForPackage(pkg) ?: return false
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            activity.startActivity(launch,
                ActivityOptions.makeBasic().setLaunchDisplayId(target.displayId).toBundle())
            // Sent only after the launch succeeded.
            activity.sendBroadcast(
                Intent("com.bravitor.bravitor_app.PLAYER_COMMAND").setPackage(activity.packageName)
                    .putExtra("do", "away"))
            true
        } catch (e: Exception) {
            Log.e("Bravitor", "can't open $pkg on the second screen: $e")
            false
        }
    }

    /**
     * Away picks the activity's own display, otherwise the second display, and a second display
     * must exist either way. Without wantShown only an app launch may start.
     */
    private fun startPlaying(result: MethodChannel.Result, away: Boolean, app: Boolean) {
        val target = if (away) activityDisplay() else secondDisplay
        if ((wantShown || app) && target != null && secondDisplay != null) {
            // The second screen closes first, and playing is set before the launch, so any refresh
            // meanwhile keeps it closed.
            closeSecond()
            ensureEngine()
            playing = true
            resumePending = false
            instance = this
            pendingResult = result

            try {
                startOnDisplay(target)
            } catch (e: Exception) {
                Log.e("Bravitor", "游玩中: $e")
                playing = false
                playingDisplay = null
                pendingResult = null
                refresh()
                result.success(false)
                return
            }
            // completePending answers at most once, so this late call answers only if nothing
            // answered first.
            activity.window.decorView.postDelayed({ completePending() }, 1500)
        } else {
            result.success(false)
        }
    }

    private fun startOnDisplay(target: Display) {
        // Set before the launch; on failure the caller clears it (startPlaying directly, moveTo
        // through stopPlaying).
        playingDisplay = target
        activity.startActivity(
            Intent(activity, PlayingScreen::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            ActivityOptions.makeBasic().setLaunchDisplayId(target.displayId).toBundle())
    }

    fun completePending() {
        // Answers true only if PlayingScreen has an instance at that moment.
        val pending = pendingResult ?: return
        pendingResult = null
        pending.success(PlayingScreen.instance != null)
    }

    // 播放进程是否在跑
    private val isPlayerRunning: Boolean get() {
        // Looks for a process named after this package plus ":player"; a null process list counts
        // as not running.
        val manager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return manager.runningAppProcesses?.any { it.processName == "${activity.packageName}:player" } == true
    }

    // 在活动所在屏返回备屏，在别的屏返回活动屏
    private fun displayFor(displayId: Int): Display? =
        if (displayId == activityDisplay().displayId) secondDisplay else activityDisplay()

    private fun handle(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "stopPlaying" -> {
                stopPlaying(false)
                result.success(null)
            }
            "available" -> {
                // Null when there is no second display. onSecond is true when the activity's
                // display is not external per DisplayHelper.isExternalId.
                result.success(secondDisplay?.let {
                    val size = Point().also(it::getRealSize)
                    val onSecond = !DisplayHelper.isExternalId(activity.windowManager.defaultDisplay.displayId)
                    mapOf(
                        "width" to size.x, "height" to size.y, "name" to it.name, "onSecond" to onSecond)
                })
            }
            "hide" -> {
                wantShown = false
                refresh()
                result.success(null)
            }
            "play" -> {
                // Only a real boolean true counts; a missing or other value means false.
                val away = call.argument<Any>("away") == true
                val app = call.argument<Any>("app") == true
                startPlaying(result, away, app)
            }
            "send" -> {
                // A colour is stored only when present and changed. It recolours an open
                // presentation at once, and later presentations read it in onCreate.
                val color = ((call.arguments as? Map<*, *>)?.get("ground") as? Number)?.toInt()
                if (color != null && color != ground) {
                    ground = color
                    prefs.edit().putInt("second_ground", color).apply()
                    presentation?.window?.setBackgroundDrawable(ColorDrawable(color))
                }
                // Dropped when no companion engine exists yet.
                channel?.invokeMethod("message", call.arguments)
                result.success(null)
            }
            "show" -> {
                wantShown = true
                refresh()
                // Reports true only for the Presentation route; the SecondWindow route leaves
                // presentation null and answers false.
                result.success(presentation != null)
            }
            "refocus" -> {
                requestFocus()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    fun moveTo(displayId: Int) {
        // Set even when no game runs, so a later onResume will not end a game until it is cleared.
        suppressed = true
        if (!playing) return
        // displayFor picks the other display; nothing happens if the game is already there.
        val target = displayFor(displayId) ?: return
        if (target.displayId == playingDisplay?.displayId) return
        PlayingScreen.instance?.apply {
            destroyWebView()
            finish()
        }
        try {
            startOnDisplay(target)
        } catch (e: Exception) {
            Log.e("Bravitor", "游玩中 to the other screen: $e")
            // The old game screen is already gone: the game ends, and the phone is told.
            stopPlaying(true)
        }
    }

    fun onPlayingClosed() {
        suppressed = false
        // stopPlaying does nothing when no game runs, but the paused flag is still cleared.
        stopPlaying(true)
        if (paused) {
            paused = false
            refresh()
            bringToFrontLater()
        }
    }

    // 播放器换屏重开时调用，同 moveTo：onResume 不把游玩当作结束
    fun suppress() {
        suppressed = true
    }

    fun clearSuppressed() {
        suppressed = false
    }

    /**
     * Only the display secondDisplay currently picks counts; setting paused makes refresh close
     * the second screen.
     */
    fun onDisplayReady(displayId: Int) {
        val viewed = secondDisplay ?: return
        if (viewed.displayId != displayId) return
        paused = true
        refresh()
    }

    fun destroy() {
        // Another manager made later keeps its place as instance.
        if (instance === this) instance = null
        val manager = activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        manager.unregisterDisplayListener(displayListener)
        // Closes whichever shows the second screen, the presentation or SecondWindow, before the
        // engine goes.
        closeSecond()
        // Runs after closeSecond, so no view is still attached to it.
        engine?.destroy()
        engine = null
    }

    fun pause() {
        resumed = false
        if (playing) resumePending = true
        // Reads as playing, or a second display with wantShown.
        if (playing || secondDisplay != null && wantShown) refocusPending = true
        activity.window.decorView.removeCallbacks(refreshRunnable)
        // refresh runs 400 ms later, not now, and onResume removes that post, so a quick pause and
        // resume leaves the second screen open.
        activity.window.decorView.postDelayed(refreshRunnable, 400)
    }

    fun onResume() {
        activity.window.decorView.removeCallbacks(refreshRunnable)
        resumed = true
        val onActivity = playingDisplay?.displayId == activityDisplay().displayId
        // 从后台回来时游玩已经不在了，就当游玩结束
        val ended = playing && resumePending && !suppressed &&
            !(onActivity && closedFromPlaying && isPlayerRunning)
        // Cleared after ended is worked out, once no game runs or the player process has gone.
        if (!playing || !isPlayerRunning) closedFromPlaying = false
        if (ended) stopPlaying(true)
        refresh()
        requestFocus()
        if (ended || refocusPending) {
            refocusPending = false
            val now = SystemClock.uptimeMillis()
            // Brought forward at most once every 2 s.
            if (now - lastRefocusMs > 2_000) {
                lastRefocusMs = now
                bringToFrontLater()
            }
        }
    }

    fun groundColor(): Int {
        val current = ground
        // 0 means not set yet, so the stored colour is used, itself 0 if never stored.
        return if (current == 0) prefs.getInt("second_ground", 0) else current
    }

    fun closeBackdrop() {
        // The backdrop is finished even when not paused; only the paused case refreshes.
        GameBackdrop.instance?.finish()
        if (!paused) return
        paused = false
        refresh()
        requestFocus()
    }

    private fun bringToFrontLater() {
        // Delayed 150 ms so it runs after the calls now in progress.
        activity.window?.decorView?.postDelayed({ bringToFront() }, 150)
    }

    private fun bringToFront() {
        try {
            val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            am.moveTaskToFront(activity.taskId, 0)
        } catch (e: Exception) {
            // Failures are only logged.
            Log.e("Bravitor", "buttons back: $e")
        }
    }

    // 让 Flutter 视图拿到焦点
    private fun requestFocus() {
        val root = activity.window?.decorView ?: return
        // Posted so the search runs after pending layout, when the view tree holds the
        // FlutterView.
        root.post { focusInput(root) }
    }

    private fun focusInput(view: View) {
        val input = view.findInput()
        if (input != null && !input.hasFocus()) input.requestFocus()
    }

    /**
     * Depth-first, returning the first FlutterView met.
     */
    private fun View.findInput(): FlutterView? = when (this) {
        is FlutterView -> this
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findInput() }
        else -> null
    }

    private fun onWoke(shown: Presentation, reason: String) {
        if (presentation !== shown || shown.display.state != Display.STATE_ON) return
        val now = SystemClock.uptimeMillis()
        // At most one rebuild in 5 s, counting checkDrawn's rebuilds too.
        if (now - lastRebuildMs < 5_000) return
        lastRebuildMs = now
        Log.w("Bravitor", "second screen made again: $reason")
        closeSecond()
        refresh()
    }

    private fun showSecond() {
        // Does nothing if either route is already open.
        if (presentation != null || secondOpen) return
        val target = secondDisplay ?: return
        val companionEngine = ensureEngine()
        // 备屏是 0 号屏时，用 SecondWindow 活动来摆
        if (target.displayId == Display.DEFAULT_DISPLAY) {
            // Set before the start so a refresh meanwhile sees it open; reset if the start fails.
            secondOpen = true
            try {
                activity.startActivity(
                    Intent(activity, SecondWindow::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION),
                    ActivityOptions.makeBasic().setLaunchDisplayId(target.displayId).toBundle())
            } catch (e: Exception) {
                Log.e("Bravitor", "second screen window: $e")
                secondOpen = false
                return
            }
            companionEngine.lifecycleChannel.appIsResumed()
            requestFocus()
            bringToFrontLater()
            return
        }

        // Everything below runs only for a display other than 0.
        val fresh = SecondPresentation(target, companionEngine, this, activity)
        try {
            fresh.show()
        } catch (e: Exception) {
            Log.e("Bravitor", "second screen: $e")
            return
        }
        presentation = fresh
        // First size check 600 ms after showing.
        activity.window.decorView.postDelayed({ checkDrawn(fresh) }, 600)

        fresh.setOnDismissListener { _ ->
            if (presentation === fresh) {
                // Reached only when something other than closeSecond dismissed it. Refresh on the
                // next loop may show it again.
                presentation = null
                ((fresh.findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) as? FlutterView)?.detachFromFlutterEngine()
                companionEngine.lifecycleChannel.appIsPaused()
                activity.window.decorView.post { refresh() }
            }
        }
        // The engine is told it is resumed only after a successful show.
        companionEngine.lifecycleChannel.appIsResumed()
        requestFocus()
    }

    private fun activityDisplay(): Display =
        activity.windowManager.defaultDisplay

    /**
     * Shows the shared engine in a full-size FlutterView and sends input back to the activity.
     */
    private class SecondPresentation(
        display: Display,
        private val engine: FlutterEngine,
    private val owner: SecondScreenManager,
    activity: Activity,
    ) : Presentation(activity, display) {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Not focusable, so keys reach dispatchKeyEvent below rather than the view.
            val root = FlutterView(context).apply {
                isFocusable = false
                isFocusableInTouchMode = false
                attachToFlutterEngine(engine)
            }
            setContentView(root)
            // Loads the stored colour when ground is still 0, so the first presentation after a
            // restart keeps its background.
            if (owner.ground == 0) owner.ground = owner.prefs.getInt("second_ground", 0)
            if (owner.ground != 0) window?.setBackgroundDrawable(ColorDrawable(owner.ground))
            window?.setLayout(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            )
            AccessibilityBridge.register(context, engine)
        }

        // 按键先交给主活动，返回和 Esc 在这里吞掉
        override fun dispatchKeyEvent(event: KeyEvent): Boolean =
            if (owner.activity.dispatchKeyEvent(event)) true
            else if (event.keyCode == KeyEvent.KEYCODE_BACK ||
                event.keyCode == KeyEvent.KEYCODE_ESCAPE) true else false

        /**
         * Pointer-class events stay on the presentation; others, such as gamepad axes, go to the
         * activity.
         */
        override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
            return if (event.isFromSource(InputDevice.SOURCE_CLASS_POINTER)) super.dispatchGenericMotionEvent(event)
            else owner.activity.dispatchGenericMotionEvent(event)
        }

    }
}
