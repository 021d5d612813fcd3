/*
 * Hosts the Flutter UI and serves Dart requests over several method channels: launching games,
 * choosing screens, device queries, sound and vibration, microphone and test hooks. A game runs
 * either in the in-app PlayerActivity or in an outside emulator app, built from an am-start-style
 * argument template. Per-game and per-platform entries in the "player_screens" preferences choose
 * the display, and findGameDisplay returns null when that is the current one. Receivers registered
 * in onCreate let the player process ask for a move, a restart or a swap, or report its end.
 * Companion state keeps one live instance per process and records the crash, destroy and exit
 * details that lastExits reports.
 */
package com.bravitor.bravitor_app

import android.app.ActivityManager
import android.app.ActivityOptions
import android.app.AppOpsManager
import android.app.ApplicationExitInfo
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.media.AudioAttributes
import android.media.SoundPool
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.StatFs
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.DocumentsContract
import android.util.Log
import android.view.Display
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import io.flutter.FlutterInjector
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import app.bios.AccessibilityBridge
import app.bios.AppIconPlugin
import app.bios.Console3dPlugin
import app.bios.DisplayHelper
import app.bios.EmulatorCorePlugin
import app.bios.FolderPicker
import app.bios.HomeChannel
import app.bios.Localizer
import support.MicPlugin
import app.bios.ScreenStateTracker
import app.bios.SecondScreenManager
import app.bios.TextConverter
import java.io.File
import java.io.RandomAccessFile
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipFile

class MainActivity : FlutterActivity() {

  /**
   * Created in configureFlutterEngine and set to null in onDestroy. Every use goes through ?., so
   * calls before the engine is set up or after destroy do nothing.
   */
  var secondScreen: SecondScreenManager? = null
      private set
  /**
   * Holds the DraStic folder callback between pickDrasticFolder and the result for request 7311 in
   * onActivityResult. Only one is held at a time, and onActivityResult clears it before calling
   * it.
   */
  private var pendingPickerCallback: ((Boolean) -> Unit)? = null

  private var emulatorCorePlugin: EmulatorCorePlugin? = null
  /**
   * Set only after the three receivers are registered in onCreate, so onDestroy unregisters them
   * only when that registration ran.
   */
  private var receiversRegistered = false
  private var folderPicker: FolderPicker? = null
  private var console3dPlugin: Console3dPlugin? = null
  private var homeChannel: HomeChannel? = null
  private var appIconPlugin: AppIconPlugin? = null

  /**
   * Changed by the "swapAB" call. While true, dispatchKeyEvent swaps A with B and X with Y, and
   * startPlayer passes it to the player as "menuSwap".
   */
  private var swapAB = false

  /**
   * Power plug relay, registered once per instance in configureFlutterEngine and unregistered in
   * onDestroy. The null check there stops a second registration.
   */
  private var deviceReceiver: BroadcastReceiver? = null
  /** 上回拉起游戏的命令，失败时是原因 */
  private var lastLaunch: String? = null
  /**
   * Limits the notification permission prompt in "work" to one request per activity instance,
   * whatever the user answers.
   */
  private var permissionAsked = false

  /**
   * Not reference counted and created only while null, so a single "off" call releases it no
   * matter how many "on" calls came before.
   */
  private var multicastLock: WifiManager.MulticastLock? = null
  private var e2eChannel: MethodChannel? = null
  private var playerEventChannel: MethodChannel? = null

  /**
   * Four capital letters followed by five digits. matches and matchEntire need the whole string to
   * fit, and find picks the pattern out of longer text.
   */
  private val titleIdRegex = Regex("[A-Z]{4}\\d{5}")
  /**
   * Keeps "tree", the tree document ID the user granted, and "installed", the DraStic install time
   * at that moment. drasticTreeFor ignores the tree once the install time differs.
   */
  private val drasticPrefs: SharedPreferences by lazy { getSharedPreferences("drastic", MODE_PRIVATE) }
  /**
   * Keys are "game:<rom>" and "platform:<code>" holding "upper" or "lower", "swap:game:<rom>" and
   * "swap:platform:<code>" holding booleans, and bare platform codes holding a boolean that
   * getPlatformScreen still reads.
   */
  private val playerScreenPrefs: SharedPreferences by lazy { getSharedPreferences("player_screens", MODE_PRIVATE) }
  /**
   * No code in this class adds to it. onRequestPermissionsResult answers every queued result with
   * the current mic permission and then empties the list.
   */
  internal val pendingResults = mutableListOf<MethodChannel.Result>()

  /**
   * The Lazy itself is kept so onDestroy can check isInitialized and quit the thread only if
   * something started it.
   */
  private val handlerThreadLazy = lazy { HandlerThread("feedback").apply { start() } }
  private val handlerThread by handlerThreadLazy
  /** Posts to the "feedback" thread. */
  private val feedbackHandler by lazy { Handler(handlerThread.looper) }

  /**
   * Handles PLAYER_MOVE. It stores the chosen screen for the rom and platform, points the second
   * screen manager at that display and restarts the player with the same extras. "restartFresh" is
   * passed on as "fresh".
   */
  private val moveReceiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
          val rom = intent.getStringExtra("rom") ?: return
          // Starts from the display this activity is on. With "other" set, an activity on a
          // non-external display turns "lower" into "upper", so the game goes to the screen
          // opposite this one.
          var target = screenNameFor(currentDisplayId)
          if (intent.getBooleanExtra("other", false)) {
              target = if (target == "upper") "lower" else "upper"
          }
          saveScreen(intent.getStringExtra("platformCode") ?: "", rom, target)
          // When no display fits the target, the second screen manager is left alone. startPlayer
          // later picks the display again from the preferences just saved.
          findDisplayFor(target)?.let { secondScreen?.moveTo(it.displayId) }
          val player = Intent(this@MainActivity, PlayerActivity::class.java)
              .putExtras(intent)
              .putExtra("fresh", intent.getBooleanExtra("restartFresh", false))
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
          // 等播放进程退出再起，最多等 4 秒
          val handler = Handler(mainLooper)
          val startedAt = System.currentTimeMillis()
          val launch = object : Runnable {
              override fun run() {
                  // The first check runs 120 ms after the broadcast and then every 80 ms. After
                  // 4000 ms the player starts even if the old ":player" process is still listed.
                  val stuck = isPlayerProcessRunning() && System.currentTimeMillis() - startedAt < 4000
                  if (stuck) {
                      handler.postDelayed(this, 80)
                  } else {
                      startPlayer(player)
                      secondScreen?.suppress()
                  }
              }
          }
          handler.postDelayed(launch, 120)
      }
  }

  /**
   * PLAYER_SWAP stores the swap flag for both the game and its platform. PLAYER_ENDED tells the
   * second screen and PlayerLink. PLAYER_KEPT is forwarded to Dart as "kept", and is dropped if
   * the channel doesn't exist yet.
   */
  private val playerEventReceiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
          when (intent.action) {
              "com.bravitor.bravitor_app.PLAYER_SWAP" -> saveSwap(intent.getStringExtra("platformCode") ?: "",
                  intent.getStringExtra("rom") ?: "", intent.getBooleanExtra("swap", false))
              "com.bravitor.bravitor_app.PLAYER_ENDED" -> {
                  secondScreen?.onPlayingClosed()
                  PlayerLink.ended()
              }
              "com.bravitor.bravitor_app.PLAYER_KEPT" ->
                  playerEventChannel?.invokeMethod("kept", null)
          }
      }
  }

  /**
   * Handles PLAYER_REPLACE. Unlike moveReceiver, it saves no screen choice and leaves "fresh" as
   * sent. startPlayer still works out the swap flag and the display again from the preferences.
   */
  private val replaceReceiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
          // 原样带上原来的参数
          val next = Intent(this@MainActivity, PlayerActivity::class.java)
              .putExtras(intent)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
          startPlayerWhenReady(next)
      }
  }

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
      super.configureFlutterEngine(flutterEngine)
      // handleE2eIntent needs this channel. Test intents that arrive before the engine is
      // configured are dropped.
      e2eChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "bravitor/e2e")
      val ch = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "bravitor/player_events")
      // PlayerLink gets its relay on the same channel that playerEventReceiver uses for "kept", so
      // both reach Dart on "bravitor/player_events".
      PlayerLink.attach(PlayerEventRelay(ch))
      playerEventChannel = ch
      emulatorCorePlugin = EmulatorCorePlugin(this, flutterEngine.dartExecutor.binaryMessenger)
      folderPicker = FolderPicker(this, flutterEngine.dartExecutor.binaryMessenger)
      secondScreen = SecondScreenManager(this, flutterEngine.dartExecutor.binaryMessenger)
      console3dPlugin = Console3dPlugin(this, flutterEngine.renderer, flutterEngine.dartExecutor.binaryMessenger)
      appIconPlugin = AppIconPlugin(this, flutterEngine.dartExecutor.binaryMessenger)
      // The home flag comes from the intent that created the activity. Later home intents arrive
      // through onNewIntent as home events instead.
      homeChannel = HomeChannel(this, flutterEngine.dartExecutor.binaryMessenger).apply {
          setStartedAsHome(intent?.hasCategory(Intent.CATEGORY_HOME) == true) }
      // Handles "bravitor/player". It is also kept in playerCallHandler, so other code can send
      // calls to the same switch.
      val playerHandler = MethodChannel.MethodCallHandler { call, result ->
          when (call.method) {
              "play" -> {
                  // Missing string arguments become "" and a missing "discs" becomes an empty
                  // array. "load" can stay null. The reply goes out as soon as startActivity
                  // returns, not when the player is running.
                  startPlayer(PlayerActivity.intent(
                      this,
                      call.argument<String>("core") ?: "",
                      call.argument<String>("rom") ?: "",
                      call.argument<String>("title") ?: "",
                      call.argument<String>("platform") ?: "",
                      call.argument<String>("platformCode") ?: "",
                      call.argument<String>("saves") ?: "",
                      call.argument<String>("system") ?: "",
                  ).putExtra("fresh", call.argument<Boolean>("fresh") ?: false)
                      .putExtra("museum", call.argument<Boolean>("museum") ?: false)
                      .putExtra("keyGlyph", call.argument<Boolean>("keyGlyph") ?: false)
                      .putExtra("discs", (call.argument<List<String>>("discs")
                          ?: emptyList()).toTypedArray())
                      .putExtra("load", call.argument<String>("load"))
                      .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION))
                  result.success(null)
              }
              "screens" -> {
                  val platform = call.argument<String>("platform") ?: ""
                  val rom = call.argument<String>("rom") ?: ""
                  // "two" is true when a display exists that isn't external by id or by
                  // DisplayHelper and isn't off. "game" is the raw per-game value, possibly null.
                  // "platform" goes through getPlatformScreen, so a bare boolean true turns into a
                  // screen name.
                  result.success(mapOf(
                      "two" to (findSecondaryDisplay() != null),
                      "game" to playerScreenPrefs.getString("game:$rom", null),
                      "platform" to getPlatformScreen(platform),
                      "swap" to isSwapped(platform, rom),
                  ))
              }
              "setScreen" -> {
                  // Writes both the game and the platform entry, so one choice also becomes the
                  // default for the rest of that platform.
                  saveScreen(call.argument<String>("platform") ?: "",
                      call.argument<String>("rom") ?: "",
                      call.argument<String>("value") ?: "upper")
                  result.success(null)
              }
              "setSwap" -> {
                  saveSwap(call.argument<String>("platform") ?: "",
                      call.argument<String>("rom") ?: "",
                      call.argument<Boolean>("value") == true)
                  result.success(null)
              }
              "setPlatformScreen" -> {
                  val platform = call.argument<String>("platform") ?: ""
                  // Sets only the platform default and leaves per-game choices alone. Those still
                  // win in findGameDisplay.
                  playerScreenPrefs.edit()
                      .putString("platform:$platform", call.argument<String>("value") ?: "upper")
                      .remove(platform) // 旧的布尔值顺手扫掉
                      .apply()
                  result.success(null)
              }
              // 哪些系统设过，以及记了多少个游戏
              "screenChoices" -> {
                  // Platforms come from "platform:" keys plus bare keys without a colon whose
                  // value is true, with duplicates removed. For example, {"platform:GBA"="lower",
                  // "PSP"=true, "game:a"="lower", "swap:game:a"=true} gives platforms GBA and PSP
                  // and games 2, because "game:" and "swap:game:" keys are counted separately.
                  val all = playerScreenPrefs.all
                  val platforms = (all.keys.filter { it.startsWith("platform:") }
                      .map { it.removePrefix("platform:") }
                      + all.keys.filter { !it.contains(':') && all[it] == true })
                      .distinct()
                      .associateWith { getPlatformScreen(it) }
                  val games = all.keys.count { it.startsWith("game:") || it.startsWith("swap:game:") }
                  result.success(mapOf("platforms" to platforms, "games" to games))
              }
              "resetScreens" -> {
                  // Clears every screen and swap choice, including the bare platform booleans.
                  playerScreenPrefs.edit().clear().apply()
                  result.success(null)

              }
              else -> result.notImplemented()
          }
      }
      playerCallHandler = playerHandler
      MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "bravitor/player")
          .setMethodCallHandler(playerHandler)
      // 充电插拔时通知 Dart 端，只注册一次
      val device = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "bravitor/device")
      // Registers only once per activity instance. The relay keeps the channel from this first
      // call.
      if (deviceReceiver == null) {
          val relay = DeviceEventRelay(device)
          val filter = IntentFilter().apply {
              addAction(Intent.ACTION_POWER_CONNECTED)
              addAction(Intent.ACTION_POWER_DISCONNECTED)
          }
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(relay, filter, Context.RECEIVER_NOT_EXPORTED)
          else registerReceiver(relay, filter)
          deviceReceiver = relay
      }
      // All device and launcher calls on "bravitor/device" go to handleLauncherCall.
      device.setMethodCallHandler { call, result -> handleLauncherCall(call, result) }
      EventChannel(flutterEngine.dartExecutor.binaryMessenger, "bravitor/blow")
          .setStreamHandler(MicPlugin())
      // The mic channel uses micCallHandler, which is built lazily on first access, after
      // MicPlugin.init here.
      MicPlugin.init(applicationContext)
      MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "bravitor/mic")
          .setMethodCallHandler(micCallHandler)
      MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "bravitor/feedback")
          .setMethodCallHandler(feedbackCallHandler)
  }

  /**
   * Serves "bravitor/device". Most branches reply before returning. "apps" replies later from a
   * worker thread, and the DraStic branch of "launch" replies from the folder picker callback. A
   * failed launch or app open answers success(false) rather than an error. The only errors sent
   * are "notInstalled" and "drasticFolder".
   */
  private fun handleLauncherCall(call: MethodCall, result: MethodChannel.Result) {
      when (call.method) {
          "launch" -> try {
              val path = call.argument<String>("path") ?: ""
              // Checks only templates that use {file.titleid}. The error message carries
              // vitaTitleId's guess, which may just be the file name.
              if (vitaNotInstalled(call.argument<String>("args") ?: "", path)) {
                  result.error("notInstalled", vitaTitleId(path), null)
                  return
              }
              val args = call.argument<String>("args") ?: ""
              val platform = call.argument<String>("platform") ?: ""
              // The reply is held until the user grants a folder or cancels. On this path
              // lastLaunch is not updated.
              if (drasticNeedsSaf(args) && drasticTreeFor(path) == null) {
                  pickDrasticFolder(path) { picked ->
                      if (!picked) {
                          result.error("drasticFolder", null, null)
                          return@pickDrasticFolder
                      }
                      try {
                          launchOnGameScreen(buildIntent(args, path), platform, path)
                          result.success(true)
                      } catch (e: Exception) {
                          Log.e("Bravitor", "can't launch: $e")
                          result.success(false)
                      }
                  }
                  return
              }
              val intent = buildIntent(args, path)
              // The description is taken before the launch, so lastLaunch is set even when
              // launchOnGameScreen then throws and the catch below replaces it.
              lastLaunch = describeIntent(intent)
              Log.i("Bravitor", "launch $path: $lastLaunch")
              launchOnGameScreen(intent, platform, path)
              result.success(true)
          } catch (e: Exception) {
              Log.e("Bravitor", "can't launch: $e")
              lastLaunch = "失败: $e"
              result.success(false)
          }
          "viewIn" -> try {
              result.success(openInApp(call.argument<String>("package") ?: "",
                  call.argument<String>("path") ?: "",
                  call.argument<String>("platform") ?: ""))
          } catch (e: Exception) {
              Log.e("Bravitor", "can't open in app: $e")
              result.success(false)
          }
          "gameOpen" -> result.success(PlayerLink.isGameOpen())
          "logcat" -> result.success(readLogcat())
          "vita3kBuilds" -> {
              // Lists launcher packages whose names contain "vita3k", ignoring case. For each, it
              // keeps "package/org.vita3k.emulator.Emulator" only if getActivityInfo finds that
              // activity. A lookup that throws is dropped by runCatching.
              val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
              result.success(packageManager.queryIntentActivities(launcher, 0)
                  .map { it.activityInfo.packageName }
                  .distinct()
                  .filter { it.contains("vita3k", ignoreCase = true) }
                  .mapNotNull { pkg ->
                      val name = ComponentName(pkg, "org.vita3k.emulator.Emulator")
                      runCatching {
                          packageManager.getActivityInfo(name, 0)
                          name.flattenToString()
                      }.getOrNull()
                  })
          }
          "swapAB" -> {
              // Only a boolean true turns the swap on. Any other value, including a missing
              // argument, turns it off.
              swapAB = call.argument<Any>("on") == true
              result.success(null)
          }
          "components" -> {
              result.success((call.argument<List<String>>("components") ?: emptyList()).filter {
                  // Strings that don't parse as a component, or whose activity getActivityInfo
                  // can't find, are left out of the reply.
                  val name = ComponentName.unflattenFromString(it) ?: return@filter false
                  try {
                      packageManager.getActivityInfo(name, 0)
                      true
                  } catch (e: Exception) {
                      false
                  }
              })
          }
          "freeSpace" -> {
              // StatFs throws for a path that doesn't exist or can't be read, and the reply is
              // then null.
              val path = call.argument<String>("path") ?: "/storage/emulated/0"
              try {
                  result.success(StatFs(path).availableBytes)
              } catch (e: Exception) {
                  result.success(null)
              }
          }
          "battery" -> {
              // A null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
              // registering anything. The percent uses integer division: level 45 with scale 50
              // gives 90. A missing level gives null.
              val battery = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
              val level = battery?.getIntExtra("level", -1) ?: -1
              val scale = battery?.getIntExtra("scale", 100) ?: 100
              val charging = (battery?.getIntExtra("plugged", 0) ?: 0) != 0
              result.success(if (level < 0) null
                  else mapOf("level" to level * 100 / scale, "charging" to charging))
          }
          "screenOffMs" -> result.success(ScreenStateTracker.getElapsedTime())
          "apps" -> Thread {
              // Flutter results go back on the main thread, so the list is built on a new thread
              // and the reply is posted with runOnUiThread. This app is left out. distinctBy keeps
              // the first label found for each package.
              val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
              val apps = try {
                  packageManager.queryIntentActivities(launcher, 0)
                      .filter { it.activityInfo.packageName != packageName }
                      .map {
                          mapOf("package" to it.activityInfo.packageName,
                              "label" to it.loadLabel(packageManager).toString())
                      }
                      .distinctBy { it["package"] }
              } catch (e: Exception) {
                  emptyList()
              }
              runOnUiThread { result.success(apps) }
          }.start()
          "form" -> result.success(mapOf(
              "manufacturer" to Build.MANUFACTURER,
              "brand" to Build.BRAND,
              "model" to Build.MODEL,
              "gamepad" to InputDevice.getDeviceIds().any { id ->
                  val device = InputDevice.getDevice(id) ?: return@any false
                  !device.isVirtual && (device.sources and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
              },
          ))
          "info" -> result.success(mapOf(
              "model" to Build.MODEL,
              "manufacturer" to Build.MANUFACTURER,
              "os" to Build.VERSION.RELEASE,
              "sdk" to Build.VERSION.SDK_INT,
          ))
          "work" -> {
              // A null text stops the service. Otherwise the service starts at once even if the
              // notification permission is missing or still being requested.
              val text = call.argument<String>("text")
              if (text == null) {
                  WorkService.stop(this)
              } else {
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                      && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
                      && !permissionAsked) {
                      permissionAsked = true
                      requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), 22852)
                  }
                  WorkService.start(this, text)
              }
              result.success(null)
          }
          "installed" -> {
              result.success((call.argument<List<String>>("packages") ?: emptyList()).filter {
                  try {
                      packageManager.getPackageInfo(it, 0)
                      true
                  } catch (e: Exception) {
                      false
                  }
              })
          }
          "phone" -> result.success(InputDevice.getDeviceIds().none { id ->
              val device = InputDevice.getDevice(id) ?: return@none false
              !device.isVirtual && (device.sources and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
          })
          "power" -> {
              val manager = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
              val connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
              // "level" is BATTERY_PROPERTY_CAPACITY as a percent. "metered" describes the active
              // network.
              result.success(mapOf(
                  "level" to manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY),
                  "charging" to manager.isCharging,
                  "metered" to connectivity.isActiveNetworkMetered,
              ))
          }
          "vitaStatus" -> result.success(vitaStatus(call.argument<String>("path") ?: ""))
          "playerAlive" -> result.success(isPlayerProcessRunning())
          "keepScreenOn" -> {
              // As with "swapAB", only a boolean true counts as on. The flag lasts only while this
              // window is shown.
              if (call.argument<Any>("on") == true) {
                  window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
              } else {
                  window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
              }
              result.success(null)
          }
          "forgetDrasticFolder" -> {
              // Only "tree" is removed. drasticTreeFor then returns null at its first check, so
              // the next DraStic launch opens the picker again.
              drasticPrefs.edit().remove("tree").apply()
              result.success(true)
          }
          "multicastLock" -> try {
              // The lock is asked for on the application context's WifiManager. Any exception,
              // such as a missing Wi-Fi service, gives false.
              if (call.argument<Any>("on") == true) {
                  if (multicastLock == null) {
                      val lock = (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                          .createMulticastLock("bravitor-lan")
                      lock.setReferenceCounted(false)
                      lock.acquire()
                      multicastLock = lock
                  }
              } else {
                  multicastLock?.release()
                  multicastLock = null
              }
              result.success(true)
          } catch (e: Exception) {
              result.success(false)
          }
          "lastLaunch" -> result.success(lastLaunch)
          "uptimeMs" -> result.success(SystemClock.uptimeMillis())
          "lastExits" -> result.success(lastExits())
          else -> result.notImplemented()
      }
  }

  /**
   * Built on first use, which configureFlutterEngine triggers when it sets the mic channel.
   */
  val micCallHandler: MethodChannel.MethodCallHandler by lazy {
      MicPlugin.handler(this, MicCallback(this))
  }

  /**
   * Created by the first "load" and released in onDestroy. A later "load" creates a new one.
   */
  private var soundPool: SoundPool? = null
  /**
   * Maps a sound name to its SoundPool id. The name drops "assets/sfx/" and the extension, so
   * "assets/sfx/tap.ogg" is stored as "tap".
   */
  private val soundIds = HashMap<String, Int>()

  /** 按列表载入音效，已载入的跳过 */
  private fun loadSounds(assets: List<String>) {
      // Up to six sounds play at once. Sounds beyond that are handled by SoundPool's own stream
      // limit.
      val pool = soundPool ?: SoundPool.Builder().setMaxStreams(6)
          .setAudioAttributes(AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_GAME)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build())
          .build().also { soundPool = it }
      // getLookupKeyForAsset turns a Flutter asset path into the path under the APK assets that
      // openFd expects.
      val loader = FlutterInjector.instance().flutterLoader()
      for (asset in assets) {
          val name = asset.removePrefix("assets/sfx/").substringBeforeLast('.')
          // Names are compared without the extension, so of "tap.ogg" and "tap.wav" only the first
          // one listed is loaded.
          if (name in soundIds) continue
          try {
              // openFd throws for compressed assets. Those are skipped, and "play" then does
              // nothing for them.
              // SoundPool loads asynchronously, so a play right after load may be silent. It takes
              // its own copy of the descriptor, so this one is closed.
              this.assets.openFd(loader.getLookupKeyForAsset(asset)).use { fd ->
                  soundIds[name] = pool.load(fd, 1)
              }
          } catch (e: Exception) { /* 载不了的就不播 */ }
      }
  }

  /**
   * Handles "bravitor/feedback". Playback and vibration are posted to the "feedback" handler
   * thread, and the reply goes out at once, so Dart never waits for the sound or the vibration.
   */
  val feedbackCallHandler = MethodChannel.MethodCallHandler { call, result ->
      when (call.method) {
          "load" -> {
              loadSounds(call.argument<List<String>>("assets") ?: emptyList())
              result.success(null)
          }
          "play" -> {
              // A null or unknown name, including a sound whose load failed, plays nothing. Left
              // and right use the same volume, with priority 1, no loop and normal rate.
              val id = soundIds[call.argument<String>("name")]
              val volume = (call.argument<Double>("volume") ?: 1.0).toFloat()
              if (id != null) feedbackHandler.post { soundPool?.play(id, volume, volume, 1, 0, 1f) }
              result.success(null)
          }
          "vibrate" -> {
              // The timings are in milliseconds and follow the waveform convention that the first
              // entry is a pause, then on, pause and so on. The vibrator is looked up on the
              // feedback thread at the moment the pattern is played.
              val timings = call.argument<List<Int>>("timings") ?: emptyList()
              val amplitudes = call.argument<List<Int>>("amplitudes") ?: emptyList()
              feedbackHandler.post {
                  val v = vibrator ?: return@post
                  if (!v.hasVibrator() || timings.isEmpty()) return@post
                  val pattern = timings.map { it.toLong() }.toLongArray()
                  // For example, timings [0, 40, 60, 40] with amplitudes [0, 200, 0, 90] play as
                  // given when the amplitude can be set. Without that control they become [0,
                  // DEFAULT, 0, DEFAULT].
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                      // 不能调幅度就只开关
                      val amp = if (v.hasAmplitudeControl()) amplitudes.toIntArray()
                          else amplitudes.map { if (it > 0) VibrationEffect.DEFAULT_AMPLITUDE else 0 }.toIntArray()
                      // -1 plays the pattern once without repeating. Amplitudes that don't match the
                      // timings one to one are ignored, as before API 26 (off/on pattern).
                      v.vibrate(if (amp.size == pattern.size) VibrationEffect.createWaveform(pattern, amp, -1)
                          else VibrationEffect.createWaveform(pattern, -1))
                  } else {
                      // Before API 26 amplitudes are ignored and the timings alone switch the
                      // motor off and on.
                      v.vibrate(pattern, -1)
                  }
              }
              result.success(null)
          }
          else -> result.notImplemented()
      }
  }

  /**
   * From API 31 the default vibrator comes from VibratorManager, and before that from the older
   * service. A failed cast gives null, and "vibrate" then does nothing.
   */
  private val vibrator: Vibrator? get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      (getSystemService(VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
  else getSystemService(VIBRATOR_SERVICE) as? Vibrator

  /**
   * The backdrop is closed each time this activity becomes the top resumed one again.
   */
  override fun onTopResumedActivityChanged(topResumed: Boolean) {
      super.onTopResumedActivityChanged(topResumed)
      if (topResumed) secondScreen?.closeBackdrop()
  }

  /**
   * The only place this activity's display becomes a screen name: an external id is "upper" and
   * anything else is "lower".
   */
  private fun screenNameFor(displayId: Int): String =
      if (DisplayHelper.isExternalId(displayId)) "upper" else "lower"

  /**
   * Assigned in configureFlutterEngine and readable from outside the class. It stays null until
   * the engine is configured.
   */
  var playerCallHandler: MethodChannel.MethodCallHandler? = null
      private set

  private fun setupFocusHandling() {
      // defaultFocusHighlightEnabled exists only from API 26, so older versions skip this setup.
      // The first pass covers the current tree, and later layouts also reach views added
      // afterwards.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
      val decor = window.decorView
      disableFocusHighlight(decor)
      decor.viewTreeObserver.addOnGlobalLayoutListener { onGlobalLayout(decor) }
      decor.viewTreeObserver.addOnGlobalFocusChangeListener { old, new -> onFocusChanged(old, new) }
  }

  /**
   * Walks the whole view tree depth first and turns off the system focus highlight on every view.
   */
  private fun disableFocusHighlight(view: View) {
      view.defaultFocusHighlightEnabled = false
      if (view is ViewGroup) {
          for (i in 0 until view.childCount) disableFocusHighlight(view.getChildAt(i))
      }
  }

  /**
   * Runs on every global layout, so views added by Flutter after onCreate also lose the highlight.
   */
  private fun onGlobalLayout(root: View) {
      disableFocusHighlight(root)
  }

  private fun onFocusChanged(old: View?, new: View?) {
      // 不管焦点落到哪个控件，都别让系统画这种框
      new?.defaultFocusHighlightEnabled = false
  }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
      // Only the four face buttons are swapped. The new event keeps the original times, action,
      // repeat count, meta state, device, scan code, flags and source, so only the key code
      // changes.
      if (swapAB) {
          val swapped = when (event.keyCode) {
              KeyEvent.KEYCODE_BUTTON_A -> KeyEvent.KEYCODE_BUTTON_B
              KeyEvent.KEYCODE_BUTTON_B -> KeyEvent.KEYCODE_BUTTON_A
              KeyEvent.KEYCODE_BUTTON_X -> KeyEvent.KEYCODE_BUTTON_Y
              KeyEvent.KEYCODE_BUTTON_Y -> KeyEvent.KEYCODE_BUTTON_X
              else -> null
          }
          if (swapped != null) {
              return super.dispatchKeyEvent(KeyEvent(event.downTime, event.eventTime, event.action,
                  swapped, event.repeatCount, event.metaState, event.deviceId,
                  event.scanCode, event.flags, event.source))
          }
      }
      return super.dispatchKeyEvent(event)
  }

  /** 闪退时把堆栈记到文件里，下次打开时读出来 */
  private fun installCrashHook() {
      // The companion flag keeps it to one handler per process, however many activities are
      // created. The first 40 trace lines are written with the time and thread name, and any write
      // failure is swallowed. The earlier handler is then called as before. lastExits reads the
      // file and deletes it.
      if (crashHookInstalled) return
      crashHookInstalled = true
      val previous = Thread.getDefaultUncaughtExceptionHandler()
      val file = File(filesDir, "last_crash.txt")
      Thread.setDefaultUncaughtExceptionHandler { thread, e ->
          runCatching {
              val trace = Log.getStackTraceString(e).lines().take(40).joinToString("\n")
              file.writeText(SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(Date()) + " · 线程 " +
                  thread.name + " · " + trace)
          }
          previous?.uncaughtException(thread, e)
      }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
      // The hook goes in before super.onCreate, so crashes during Flutter setup are also written
      // down. windowCreations counts every creation, including instances that finish at once.
      installCrashHook()
      windowCreations++
      super.onCreate(savedInstanceState)
      Localizer.loadLanguage(this)

      android.util.Log.i("Bravitor", "displays: " + DisplayHelper.describeDisplays(listDisplays()))

      setupFocusHandling()
      ScreenStateTracker.register(this)

      // 从主屏起来、又有上屏时，挪到上屏去
      if (savedInstanceState == null && !movedToDisplay
          && currentDisplayId == Display.DEFAULT_DISPLAY
          && !(intent?.hasCategory(Intent.CATEGORY_HOME) == true)) {
          DisplayHelper.findExternalDisplay(this)?.let { upper ->
              movedToDisplay = true
              val context = applicationContext
              val relaunch = Intent(context, MainActivity::class.java)
                  .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
              intent?.extras?.let { relaunch.putExtras(it) }
              android.util.Log.i("Bravitor", "RG DS: to the upper screen (display ${upper.displayId})")
              finishAndRemoveTask()
              Handler(mainLooper).postDelayed(
                  { startOnDisplay(context, relaunch, upper) }, 150
              )
          }
      }

      // 开在别的屏上却没有其他屏时，挪回主屏
      if (savedInstanceState == null && !movedToDisplay
          && currentDisplayId != Display.DEFAULT_DISPLAY
          && !DisplayHelper.isSupported && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // API 26 is needed for setLaunchDisplayId. The move happens only when no presentation
          // display other than this one exists and the main display isn't off. movedToDisplay is
          // set first, so the new instance doesn't try to move again.
          val dm = getSystemService(android.hardware.display.DisplayManager::class.java)!!
          val others = dm.getDisplays(android.hardware.display.DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
              .any { it.displayId != currentDisplayId }
          val main = dm.getDisplay(Display.DEFAULT_DISPLAY)
          if (!others && main != null && main.state != Display.STATE_OFF) {
              movedToDisplay = true
              try {
                  startActivity(
                      Intent(this, MainActivity::class.java)
                          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                      android.app.ActivityOptions.makeBasic()
                          .setLaunchDisplayId(Display.DEFAULT_DISPLAY).toBundle())
                  // This one goes, or the new one would find it live and quit in its favour.
                  finishAndRemoveTask()
                  android.util.Log.i("Bravitor", "opened on display $currentDisplayId with no other screen: moved to the main one")
              } catch (e: Exception) { android.util.Log.w("Bravitor", "couldn't move to the main display: $e") }
          }
      }

      // 内容延伸到挖孔区
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          // Short-edges mode lets the content reach into the cutout area along the short edges of
          // the screen.
          window.attributes = window.attributes.apply {
              layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
          }
      }
      val playerEventFilter = IntentFilter("com.bravitor.bravitor_app.PLAYER_ENDED").apply {
          addAction("com.bravitor.bravitor_app.PLAYER_SWAP")
          addAction("com.bravitor.bravitor_app.PLAYER_KEPT") }
      // RECEIVER_NOT_EXPORTED limits these to broadcasts from this app's own processes, such as
      // the player process, and the system. They are registered before the single-instance check,
      // so an instance that quits still unregisters them in onDestroy.
      ContextCompat.registerReceiver(this, moveReceiver,
          IntentFilter("com.bravitor.bravitor_app.PLAYER_MOVE"),
          ContextCompat.RECEIVER_NOT_EXPORTED)
      ContextCompat.registerReceiver(this, playerEventReceiver, playerEventFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
      ContextCompat.registerReceiver(this, replaceReceiver,
          IntentFilter("com.bravitor.bravitor_app.PLAYER_REPLACE"),
          ContextCompat.RECEIVER_NOT_EXPORTED)
      receiversRegistered = true

      val wasHome = intent?.hasCategory(Intent.CATEGORY_HOME) == true
      // Cleared references and finishing activities are removed first, so "stale" lists only other
      // live instances.
      liveActivities.removeAll { it.get() == null || it.get()?.isFinishing == true }
      val stale = liveActivities.mapNotNull { it.get() }.filter { it !== this && !it.isFinishing }
      // 作为主屏幕起来时，关掉其他实例
      if (wasHome) {
          // A home launch wins: every other live instance is closed and this one stays.
          for (old in stale) old.finishAndRemoveTask()
      } else if (stale.isNotEmpty()) {
          // 已经有一个了：把它提到前台，自己退出
          val am = getSystemService(ActivityManager::class.java)
          // Otherwise the earlier instance's task is brought to the front and this one finishes.
          // It returns before it is added to liveActivities and before the refresh rate is set.
          try { am!!.moveTaskToFront(stale.first().taskId, 0) } catch (_: Exception) {}
          finishAndRemoveTask()
          return
      }
      liveActivities.add(WeakReference(this))
      // 优先选 60Hz 的显示模式
      setRefreshRate60()
  }

  /**
   * From API 30 it picks a mode with the same physical size and a rate within 1 Hz of 60, so 59.94
   * matches and 90 doesn't. With no match the window is left unchanged. Older versions only set
   * the preferred rate.
   */
  private fun setRefreshRate60() {
      val params = window.attributes
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          val current = display ?: return
          val mode = current.mode
          val match = current.supportedModes.find {
              it.physicalWidth == mode.physicalWidth && it.physicalHeight == mode.physicalHeight &&
                  kotlin.math.abs(it.refreshRate - 60f) < 1f
          } ?: return
          params.preferredDisplayModeId = match.modeId
      } else {
          params.preferredRefreshRate = 60f
      }
      window.attributes = params
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
      // A cancelled pick, an empty result, or a URI getTreeDocumentId can't parse all give a null
      // tree, and the callback gets false. A granted tree is stored together with DraStic's
      // current install time.
      if (requestCode == 7311) {
          val callback = pendingPickerCallback ?: return
          pendingPickerCallback = null
          val tree = data?.data?.takeIf { resultCode == RESULT_OK }?.let {
              try {
                  DocumentsContract.getTreeDocumentId(it)
              } catch (e: Exception) {
                  null
              }
          }
          if (tree != null) {
              drasticPrefs.edit().putString("tree", tree).putLong("installed", drasticInstallTime()).apply()
          }
          callback(tree != null)
          return
      }
      // The folder picker and then the emulator core plugin get the result next. Super runs only
      // when neither of them handles it.
      if (folderPicker?.onActivityResult(requestCode, resultCode, data) == true) return
      if (emulatorCorePlugin?.onActivityResult(requestCode, resultCode, data) != true) {
          super.onActivityResult(requestCode, resultCode, data)
      }
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults)
      // Only request code 7312 is handled here. Every waiting result gets the permission state as
      // it is now, whatever was granted in this dialog.
      if (requestCode != 7312) return
      val granted = MicPlugin.hasPermission(this)
      val waiting = pendingResults.toList()
      pendingResults.clear()
      for (r in waiting) r.success(granted)
  }

  override fun onResume() {
      super.onResume()
      // Registered again on every resume with the current engine. It is skipped while no engine is
      // attached.
      flutterEngine?.let { AccessibilityBridge.register(this, it) }
      secondScreen?.onResume()
  }

  override fun onPause() {
      // The second screen is paused before the activity itself.
      secondScreen?.pause()
      super.onPause()
  }

  override fun onStop() {
      super.onStop()
      // A configuration change is skipped. Any other stop schedules the icon check.
      if (!isChangingConfigurations) appIconPlugin?.scheduleIconCheck()
  }

  /**
   * A home intent sent to the running activity becomes a home event for Dart. Test extras are
   * handled for every new intent.
   */
  override fun onNewIntent(intent: Intent) {
      super.onNewIntent(intent)
      if (intent.hasCategory(Intent.CATEGORY_HOME)) {
          homeChannel?.sendHomeEvent()
      }
      handleE2eIntent(intent)
  }

  override fun onDestroy() {
      // The reason is kept in the companion, so the next instance's lastExits can show why this
      // one went: configuration change, finishing, or destroyed by the system, plus its display.
      lastDestroy = (if (isChangingConfigurations) "配置改变" else if (isFinishing) "关闭" else "被系统销毁") +
          " · 屏 " + runCatching { currentDisplayId }.getOrDefault(-1)
      deviceReceiver?.let { try { unregisterReceiver(it) } catch (e: Exception) {} }
      deviceReceiver = null
      console3dPlugin?.disposeAll()
      console3dPlugin = null
      if (receiversRegistered) {
          try { unregisterReceiver(moveReceiver) } catch (e: Exception) {}
          try { unregisterReceiver(playerEventReceiver) } catch (e: Exception) {}
          try { unregisterReceiver(replaceReceiver) } catch (e: Exception) {}
          receiversRegistered = false
      }
      soundPool?.release()
      soundPool = null
      // The thread is quit only if it was started. Sounds already posted still run, because
      // quitSafely finishes pending messages first.
      if (handlerThreadLazy.isInitialized()) handlerThread.quitSafely()
      secondScreen?.destroy()
      secondScreen = null
      super.onDestroy()
  }

  /**
   * The three extras are independent, so one intent can trigger "play" with its argument, then
   * "sync", then any method named by "e2e_do".
   */
  private fun handleE2eIntent(intent: Intent?) {
      val channel = e2eChannel ?: return
      intent?.getStringExtra("e2e_play")?.let { channel.invokeMethod("play", it) }
      if (intent?.getBooleanExtra("e2e_sync", false) == true) channel.invokeMethod("sync", null)
      intent?.getStringExtra("e2e_do")?.let { channel.invokeMethod(it, null) }
  }

  /** :player 进程还在不在 */
  private fun isPlayerProcessRunning(): Boolean {
      // Looks for a process named "<package>:player" among this app's running processes. A null
      // list counts as not running.
      val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      return am.runningAppProcesses?.any { it.processName == "$packageName:player" } == true
  }

  private fun startPlayer(intent: Intent) {
      // The swap flag and the A/B menu swap are added here, so the "play" call and the receivers
      // all start the player with current values.
      val platform = intent.getStringExtra("platformCode") ?: ""
      val rom = intent.getStringExtra("rom") ?: ""
      intent.putExtra("swap", isSwapped(platform, rom)).putExtra("menuSwap", swapAB)
      val core = intent.getStringExtra("core") ?: ""
      // A core path ending in "/gbads_libretro_android.so" is treated as NDS, which
      // findGameDisplay places on the default display whatever platform was sent.
      val display = findGameDisplay(if (core.endsWith("/gbads_libretro_android.so")) "NDS" else platform, rom)
      // With no other display chosen, the player starts here with "other" false. Otherwise the
      // second screen manager learns the display first and the player starts there with "other"
      // true.
      if (display == null) {
          startActivity(intent.putExtra("other", false))
      } else {
          secondScreen?.onDisplayReady(display.displayId)
          startActivity(intent.putExtra("other", true),
              ActivityOptions.makeBasic().setLaunchDisplayId(display.displayId).toBundle())
      }
      PlayerLink.started()
  }

  /** 等播放进程退出再起，最多等 4 秒 */
  private fun startPlayerWhenReady(intent: Intent, then: () -> Unit = {}) {
      // Works like the loop in moveReceiver: the first check after 120 ms, then every 80 ms.
      // "then" runs right after startPlayer on the main thread.
      val handler = Handler(mainLooper)
      val start = System.currentTimeMillis()
      fun poll() {
          if (isPlayerProcessRunning() && System.currentTimeMillis() - start < 4000) {
              handler.postDelayed({ poll() }, 80)
              return
          }
          startPlayer(intent)
          then()
      }
      handler.postDelayed({ poll() }, 120)
  }

  /**
   * A stored per-game value wins even when it is false. For example, "swap:game:a"=false with
   * "swap:platform:GBA"=true gives false, and a game without its own entry gets the platform
   * value, by default false.
   */
  private fun isSwapped(platform: String, rom: String): Boolean =
      if (playerScreenPrefs.contains("swap:game:$rom")) playerScreenPrefs.getBoolean("swap:game:$rom", false)
      else playerScreenPrefs.getBoolean("swap:platform:$platform", false)

  private fun saveScreen(platform: String, rom: String, value: String) {
      // Removing the bare platform key means the new "platform:" string is the only platform
      // choice left.
      playerScreenPrefs.edit().putString("game:$rom", value).putString("platform:$platform", value)
          .remove(platform).apply()
  }

  private fun saveSwap(platform: String, rom: String, swap: Boolean) {
      // Like saveScreen, one toggle sets both the game and its platform default.
      playerScreenPrefs.edit().putBoolean("swap:game:$rom", swap).putBoolean("swap:platform:$platform", swap).apply()
  }

  private fun getPlatformScreen(platform: String): String? {
      // A stored "platform:" string is returned first. A bare boolean true then means the screen
      // opposite this activity's: "lower" on an external-id display and "upper" otherwise.
      // Anything else gives null.
      playerScreenPrefs.getString("platform:$platform", null)?.let { return it }
      if (!playerScreenPrefs.getBoolean(platform, false)) return null
      return if (DisplayHelper.isExternalId(currentDisplayId)) "lower" else "upper"
  }

  private fun listDisplays(): Array<Display> =
      (getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).displays

  private fun findDisplayFor(choice: String): Display? {
      // "lower" maps to the secondary display. Any other value looks for a display whose id
      // DisplayHelper counts as external but which DisplayHelper.isExternal rejects. The first
      // match wins, and null when none fits.
      if (choice == "lower") return findSecondaryDisplay()
      return listDisplays().firstOrNull {
          DisplayHelper.isExternalId(it.displayId) && !DisplayHelper.isExternal(it)
      }
  }

  private fun findSecondaryDisplay(): Display? = listDisplays().firstOrNull {
      // The display must not have an external id, must not be off and must not be accepted by
      // DisplayHelper.isExternal.
      !DisplayHelper.isExternalId(it.displayId) && it.state != Display.STATE_OFF && !DisplayHelper.isExternal(it)
  }

  /** 决定游戏起在两屏中那一处 */
  private fun findGameDisplay(platform: String, rom: String): Display? {
      // 这几家的屏是定死的，不挑
      val target = when {
          // For these platform codes the target is always the default display, so saved choices
          // are ignored.
          platform in listOf("3DS", "NDS", "N3DS") ->
              listDisplays().firstOrNull { it.displayId == Display.DEFAULT_DISPLAY }
          else -> {
              // The lookup order is the per-game choice, then the platform default, then "upper".
              val choice = playerScreenPrefs.getString("game:$rom", null)
                  ?: getPlatformScreen(platform) ?: "upper"
              findDisplayFor(choice)
          }
      }
      // 已经在那一屏上就不用另开
      return target?.takeIf { it.displayId != currentDisplayId }
  }

  /**
   * Read again on every use, so it follows the activity after a move between displays.
   */
  private val currentDisplayId get() = windowManager.defaultDisplay.displayId

  /**
   * The backdrop is started only with a second screen manager, and its failure doesn't stop the game. If
   * the other display refuses the game, it opens on this one.
   */
  private fun launchOnGameScreen(intent: Intent, platform: String, path: String) {
      // NEW_TASK is set because the target is usually another app. A component in
      // "io.github.example.gbads" is placed like NDS, the same way startPlayer treats the gbads
      // core.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      val display = findGameDisplay(
          if (intent.component?.packageName == "io.github.example.gbads") "NDS" else platform, path)
      if (display == null) {
          startActivity(intent)
          return
      }
      secondScreen?.onDisplayReady(display.displayId)
      if (secondScreen != null) {
          try {
              // The backdrop is started on the target display before the game, and only when a
              // second screen manager exists. A failure there is only logged.
              startActivity(Intent(this, GameBackdrop::class.java)
                  .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION),
                  ActivityOptions.makeBasic().setLaunchDisplayId(display.displayId).toBundle())
          } catch (e: Exception) {
              Log.w("Bravitor", "backdrop: $e")
          }
      }
      try {
          startActivity(intent, ActivityOptions.makeBasic().setLaunchDisplayId(display.displayId).toBundle())
      } catch (e: Exception) {
          Log.e("Bravitor", "can't open on the other screen, here instead: $e")
          startActivity(intent)
      }
  }

  private fun openInApp(pkg: String, path: String, platform: String): Boolean {
      val uri = providerUri(path)
      val intent = Intent(Intent.ACTION_VIEW)
      intent.setPackage(pkg)
      intent.setDataAndType(uri, contentResolver.getType(uri) ?: "application/octet-stream")
      intent.clipData = ClipData.newRawUri("game", uri)
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION or
          Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
      if (intent.resolveActivity(packageManager) == null) {
          intent.setDataAndType(uri, "*/*")
          if (intent.resolveActivity(packageManager) == null) return false
      }
      launchOnGameScreen(intent, platform, path)
      return true
  }

  private fun describeIntent(intent: Intent): String {
      // All extras are listed as key=value. The screen part looks up empty platform and rom
      // values, so it reflects what is stored under those empty keys, or "本屏" when no other
      // display is chosen.
      val b = intent.extras
      val extras = b?.keySet()?.joinToString(", ") { "$it=${b.get(it)}" } ?: ""
      return "组件=" + intent.component?.flattenToShortString() + " 动作=" + intent.action +
          " 数据=" + intent.data + " 类型=" + intent.type + " 附加=[" + extras + "] 屏=" +
          (findGameDisplay("", "")?.displayId ?: "本屏")
  }

  /** 把 am start 式的参数拼成 Intent，{file.*} 占位符先替换掉 */
  private fun buildIntent(args: String, path: String): Intent {
      // When DraStic wants SAF, {file.path} becomes {file.saf}. When AetherSX2 needs a content
      // URI, or the template already asks for SAF, both become {file.provider}. The replacement
      // values are lambdas and run only for tokens that contain their placeholder.
      var template = args
      if (drasticNeedsSaf(args)) {
          template = args.replace("{file.path}", "{file.saf}")
      } else if (usesAether(args) && (ps2NeedsProvider(args, path) || args.contains("{file.saf}"))) {
          template = args.replace("{file.path}", "{file.provider}").replace("{file.saf}", "{file.provider}")
      }
      val values = mapOf<String, () -> String>(
          "{file.path}" to { path },
          "{file.rawpath}" to { path },
          "{file.name}" to { File(path).name },
          "{file.basename}" to { File(path).nameWithoutExtension },
          "{file.dir}" to { File(path).parent ?: "" },
          "{file.saf}" to { safUri(path, if (drasticNeedsSaf(args)) drasticTreeFor(path) else null) },
          "{file.provider}" to { providerUri(path).toString() },
          "{file.titleid}" to { vitaTitleId(path) },
      )
      // A token is either a double-quoted run, used without its quotes, or a run of non-space
      // characters. With path "/sdcard/Games/a b.iso", the template -d "{file.path}" gives the
      // tokens "-d" and "/sdcard/Games/a b.iso". Quotes can't be escaped inside a token.
      val tokens = Regex("\"([^\"]*)\"|(\\S+)").findAll(template).map { match ->
          var token = match.groups[1]?.value ?: match.value
          for ((key, value) in values) {
              if (token.contains(key)) token = token.replace(key, value())
          }
          token
      }.toList()
      val intent = Intent()
      var index = 0
      // Moves the index onto the value and returns it. A missing value becomes "". Tokens that
      // aren't options, such as "start" or stray values, are skipped by the index++ below.
      fun next(): String = tokens.getOrElse(++index) { "" }
      var data: Uri? = null
      var type: String? = null
      while (index < tokens.size) {
          when (tokens[index]) {
              "--activity-clear-task" -> {
                  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
              }
              "-a" -> {
                  intent.action = next()
              }
              "-c" -> {
                  intent.addCategory(next())
              }
              "-d" -> {
                  data = Uri.parse(next())
              }
              "-e" -> {
                  intent.putExtra(next(), next())
              }
              "-n" -> {
                  ComponentName.unflattenFromString(next())?.let { intent.component = it }
              }
              "-t" -> {
                  type = next()
              }
              "--ei" -> {
                  val key = next()
                  intent.putExtra(key, next().toIntOrNull() ?: 0)
              }
              "--es" -> {
                  intent.putExtra(next(), next())
              }
              "--ez" -> {
                  val key = next()
                  val value = next()
                  // Only "true" and "1" give true. For "--ei", a value that isn't a number gives
                  // 0. For "--esa", the value is split on commas.
                  intent.putExtra(key, value == "true" || value == "1")
              }
              "--esa" -> {
                  intent.putExtra(next(), next().split(',').toTypedArray())
              }
              "--activity-clear-top" -> {
                  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
              }
              "--user" -> {
                  // The user value is read and dropped, so the intent always targets the current
                  // user.
                  next()
              }
          }
          index++
      }
      // Data and type are set together at the end because setting one of them alone on an Intent
      // clears the other.
      if (data != null && type != null) {
          intent.setDataAndType(data, type)
      } else if (data != null) {
          intent.data = data
      } else if (type != null) {
          intent.type = type
      }
      // Provider URIs get read and write grants through the flags and ClipData. An explicit
      // component also gets a direct grant, since some launches don't pass grants through the
      // intent.
      if (template.contains("{file.provider}")) {
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
          intent.clipData = ClipData.newRawUri("game", providerUri(path))
          intent.component?.packageName?.let {
              grantUriPermission(it, providerUri(path),
                  Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
          }
      }
      return intent
  }

  /**
   * Matches an "xyz.aethersx2." component package followed by "/" at the start or after a space,
   * which covers every AetherSX2 variant.
   */
  private fun usesAether(args: String): Boolean =
      Regex("(^|\\s)xyz\\.aethersx2\\.\\w+/").containsMatchIn(args)

  /** PS2 模拟器读不到这个路径时改用 content:// 地址 */
  private fun ps2NeedsProvider(args: String, path: String): Boolean {
      // Applies only to the xyz.aethersx2.android package. A path is "external" when it sits on a
      // /storage volume other than emulated, such as /storage/ABCD-1234/x.iso. The provider is
      // used only on API 30 and above, when the label contains "nether" or the path is external,
      // and the app lacks all-files access. If the package is missing, the result is false.
      if (!args.contains("xyz.aethersx2.android/")) return false
      return try {
          val info = packageManager.getApplicationInfo("xyz.aethersx2.android", 0)
          val label = packageManager.getApplicationLabel(info).toString()
          val nether = label.contains("nether", ignoreCase = true)
          val external = Regex("^/storage/(?!emulated/)[^/]+/").containsMatchIn(path)
          Log.i("Bravitor", "PS2: " + label + ", " +
              (if (!nether && !external) "path" else "storage link without all-files access"))
          if (!nether && !external) return false
          val ops = getSystemService(AppOpsManager::class.java)
          val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
              ops!!.unsafeCheckOpNoThrow("android:manage_external_storage", info.uid, info.packageName) else AppOpsManager.MODE_ALLOWED
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && mode != AppOpsManager.MODE_ALLOWED
      } catch (e: Exception) {
          false
      }
  }

  // 新版 DraStic 只认 SAF 地址
  private fun drasticNeedsSaf(args: String): Boolean =
      args.contains("com.dsemu.drastic/") && try {
          // True when DraStic is installed and targets API 30 or higher. A missing package gives
          // false.
          packageManager.getApplicationInfo("com.dsemu.drastic", 0).targetSdkVersion >= Build.VERSION_CODES.R
      } catch (e: Exception) {
          false
      }

  /**
   * 0 when DraStic isn't installed, so an "installed" value stored earlier no longer matches.
   */
  private fun drasticInstallTime(): Long = try {
      packageManager.getPackageInfo("com.dsemu.drastic", 0).firstInstallTime
  } catch (e: Exception) {
      0L
  }

  /** 记下的 DraStic 授权目录，要是盖住这个文件就返回它 */
  private fun drasticTreeFor(path: String): String? {
      // A root tree such as "primary:" covers every document on that volume. Any other tree needs
      // a slash boundary, so "primary:Games" covers "primary:Games/a.nds" but not
      // "primary:Games2/a.nds".
      val tree = drasticPrefs.getString("tree", null) ?: return null
      if (drasticPrefs.getLong("installed", 0L) != drasticInstallTime()) return null
      val doc = documentIdFor(path) ?: return null
      val inside = if (tree.endsWith(":")) doc.startsWith(tree) else doc.startsWith("$tree/")
      return if (inside) tree else null
  }

  /** 让用户授权 DraStic 用的那个目录 */
  private fun pickDrasticFolder(path: String, callback: (Boolean) -> Unit) {
      // When a pick is already waiting, the older callback gets false and the new one waits for
      // the picker that is already open. No second picker is started.
      pendingPickerCallback?.let {
          it(false)
          pendingPickerCallback = callback
          return
      }
      pendingPickerCallback = callback
      val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
      // The picker opens at the file's parent document, so "primary:Games/a.nds" starts at
      // "primary:Games". A document without a slash is used as it is.
      documentIdFor(path)?.let { doc ->
          intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
              DocumentsContract.buildDocumentUri("com.android.externalstorage.documents",
                  doc.substringBeforeLast('/', doc)))
      }
      Toast.makeText(this, TextConverter.convert("选你在 DraStic「载入新游戏」里选的那个文件夹"),
          Toast.LENGTH_LONG).show()
      try {
          startActivityForResult(intent, 7311)
      } catch (e: Exception) {
          pendingPickerCallback = null
          callback(false)
      }
  }

  /** 外部存储上的路径对应的文档 ID，如 primary:Games/rom.nds */
  private fun documentIdFor(path: String): String? {
      // "/storage/emulated/0/Games/a.nds" and "/sdcard/Games/a.nds" both give
      // "primary:Games/a.nds". "/storage/ABCD-1234/Games/a.nds" gives "ABCD-1234:Games/a.nds".
      // Other paths give null.
      val primary = Regex("^/storage/emulated/\\d+/(.*)$").find(path)
          ?: Regex("^/sdcard/(.*)$").find(path)
      if (primary != null) return "primary:" + primary.groupValues[1]
      val other = Regex("^/storage/([^/]+)/(.*)$").find(path) ?: return null
      return other.groupValues[1] + ":" + other.groupValues[2]
  }

  /** 外部存储文档提供者的 content:// 地址，没给授权目录就用文件所在的顶层目录 */
  private fun safUri(path: String, tree: String?): String {
      val doc = documentIdFor(path) ?: return Uri.fromFile(File(path)).toString()
      val volume = doc.substringBefore(':')
      val dir = doc.substringAfter(':').substringBefore('/', "")
      val treeId = tree ?: if (dir.isEmpty()) "$volume:" else "$volume:$dir"
      return "content://com.android.externalstorage.documents/tree/" + Uri.encode(treeId) +
          "/document/" + Uri.encode(doc)
  }

  /**
   * The authority is "<package>.games". FileProvider throws for files outside its configured
   * roots, and the launcher callers catch that.
   */
  private fun providerUri(path: String): Uri =
      FileProvider.getUriForFile(this, "$packageName.games", File(path))

  /**
   * && binds tighter than ||. This means: no valid title ID while an ux0 folder exists, or a valid
   * ID that isn't installed under that ux0. With no ux0 found, it returns false and the launch
   * goes ahead.
   */
  private fun vitaNotInstalled(args: String, path: String): Boolean {
      if (!args.contains("{file.titleid}")) return false
      val status = vitaStatus(path)
      return status["id"] == null && findUx0(path) != null || status["installed"] == false
  }

  private fun vitaStatus(path: String): Map<String, Any?> {
      // "id" is set only when vitaTitleId's guess fits the pattern. "installed" stays null unless
      // both the ID and an ux0 folder are known, and is then whether ux0/app/<id> is a directory.
      val id = vitaTitleId(path).takeIf { titleIdRegex.matches(it) }
      val ux0 = findUx0(path)
      return mapOf(
          "id" to id,
          "installed" to if (id != null && ux0 != null) File(ux0, "app/$id").isDirectory else null,
      )
  }

  /** 找 PS Vita 游戏的 title ID：先看名字，再看 param.sfo、pkg 头和压缩包里的目录名 */
  private fun vitaTitleId(path: String): String {
      // The exact name comes first, then the file contents, then the pattern anywhere in the name.
      // The last resort is the bare name, which may not be a title ID at all, so callers check it
      // against titleIdRegex.
      val file = File(path)
      val name = if (file.isDirectory) file.name else file.nameWithoutExtension
      val upper = name.uppercase()
      titleIdRegex.matchEntire(upper)?.let { return it.value }
      try {
          if (file.isDirectory) {
              // Only a param.sfo smaller than 1 MiB is read.
              val sfo = File(file, "sce_sys/param.sfo").takeIf { it.isFile && it.length() < 1048576 }
              if (sfo != null) titleIdFromSfo(sfo.readBytes())?.let { return it }
          } else if (file.isFile && file.extension.equals("psvita", true)) {
              titleIdRegex.find(file.readText().uppercase())?.let { return it.value }
          } else if (file.isFile && file.extension.equals("pkg", true)) {
              // The header is the first 96 bytes. A file shorter than that makes readFully throw,
              // which is logged below. The ID is searched for in header bytes 48 to 83.
              RandomAccessFile(file, "r").use { raf ->
                  val head = ByteArray(96)
                  raf.readFully(head)
                  if (head[0] == 127.toByte() && String(head, 1, 3, Charsets.US_ASCII) == "PKG") {
                      titleIdRegex.find(String(head, 48, 36, Charsets.US_ASCII))?.let { return it.value }
                  }
              }
          } else if (file.isFile && (file.extension.equals("zip", true) || file.extension.equals("vpk", true))) {
              // Only the first 4096 entries are looked at. Of the param.sfo entries between 1 byte
              // and 1 MiB, the one with the fewest slashes wins. When none gives an ID, the folder
              // names in the first 256 entries are tried.
              ZipFile(file).use { zip ->
                  val entries = zip.entries().asSequence().take(4096).toList()
                  val sfo = entries.filter {
                      it.name.lowercase().endsWith("sce_sys/param.sfo") && !it.isDirectory &&
                          it.size in 1..1048576
                  }.minByOrNull { entry -> entry.name.count { it == '/' } }
                  if (sfo != null) {
                      zip.getInputStream(sfo).use { titleIdFromSfo(it.readBytes()) }?.let { return it }
                  }
                  for (entry in entries.take(256)) {
                      for (part in entry.name.split('/').dropLast(1)) {
                          titleIdRegex.matchEntire(part.uppercase())?.let { return it.value }
                      }
                  }
              }
          }
      } catch (e: Exception) {
          Log.e("Bravitor", "PS Vita title ID of $path: $e")
      }
      // Finds the ID inside a longer name: "Game [ABCD12345] (EU)" gives "ABCD12345".
      titleIdRegex.find(upper)?.value?.let { return it }
      return if (file.isDirectory) file.name else file.nameWithoutExtension
  }

  /** 从 param.sfo 里读 TITLE_ID */
  private fun titleIdFromSfo(bytes: ByteArray): String? {
      // The first four bytes must match a fixed marker. The fields are little-endian: the key
      // table offset is at 8, the data table offset at 12, and the entry count at 16, capped at
      // 128. Each entry is 16 bytes long, starting at byte 20, so entry 2 starts at 52. It holds a
      // 16-bit key offset, the data length at +4 and the data offset at +12.
      if (bytes.size < 20 || bytes[0] != 0.toByte() || bytes[1] != 80.toByte() ||
          bytes[2] != 83.toByte() || bytes[3] != 70.toByte()) return null
      val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
      val keyTable = buffer.getInt(8)
      val dataTable = buffer.getInt(12)
      val count = minOf(buffer.getInt(16), 128)
      for (i in 0 until count) {
          val entry = i * 16 + 20
          if (entry + 16 > bytes.size) return null
          val keyStart = (buffer.getShort(entry).toInt() and 0xffff) + keyTable
          var keyEnd = keyStart
          while (keyEnd < bytes.size && bytes[keyEnd] != 0.toByte()) keyEnd++
          if (String(bytes, keyStart, keyEnd - keyStart, Charsets.US_ASCII) == "TITLE_ID") {
              val length = buffer.getInt(entry + 4)
              val start = dataTable + buffer.getInt(entry + 12)
              // The value is used only when it lies completely inside the buffer. The title ID is
              // then picked out of the text rather than taken whole.
              if (start < 0 || start + length > bytes.size) return null
              return titleIdRegex.find(String(bytes, start, length, Charsets.US_ASCII).uppercase())?.value
          }
      }
      return null
  }

  /** 找 Vita3K 的 ux0 目录：先看游戏旁边，再看 Vita3K 的设置 */
  private fun findUx0(path: String): File? {
      // An ux0 folder next to the game comes first. Then for each Vita3K package comes the
      // "pref-path:" value from config.yml, with single or double quotes removed, and then
      // files/vita. The first ux0 that is a directory wins.
      File(File(path).parentFile, "ux0").takeIf { it.isDirectory }?.let { return it }
      for (pkg in listOf("org.vita3k.emulator", "org.vita3k.emulator.alt")) {
          val files = File("/storage/emulated/0/Android/data/$pkg/files")
          val pref = try {
              File(files, "config.yml").readLines().firstOrNull { it.startsWith("pref-path:") }
                  ?.substringAfter(':')?.trim()?.removeSurrounding("'")?.removeSurrounding("\"")
          } catch (e: Exception) {
              null
          }
          for (dir in listOfNotNull(pref, File(files, "vita").path)) {
              File(dir, "ux0").takeIf { it.isDirectory }?.let { return it }
          }
      }
      return null
  }

  /**
   * -d dumps the buffer without following it, limited to the last 6000 lines. Only lines from the
   * player, launches, crashes and Flutter are kept, and at most the last 800 of them are returned.
   * Any failure comes back as text.
   */
  private fun readLogcat(): String = try {
      val wanted = Regex("BravitorPlayer|Bravitor *: launch|libc +: Fatal|AndroidRuntime|DEBUG|flutter")
      val process = ProcessBuilder("logcat", "-d", "-t", "6000", "-v", "threadtime")
          .redirectErrorStream(true).start()
      val lines = process.inputStream.bufferedReader().use { reader ->
          reader.lineSequence().filter { wanted.containsMatchIn(it) }.toList()
      }
      lines.takeLast(800).joinToString("\n")
  } catch (e: Exception) {
      "logcat 读不到: $e"
  }

  /** 本进程的情况、上次崩溃的堆栈和最近几次退出的原因 */
  private fun lastExits(): List<String> {
      // Available from API 30. The "seen" timestamp means each exit record is reported only once.
      // The crash file is deleted after reading, so each crash also appears once.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
      return try {
          val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
          val prefs = getSharedPreferences("exits", MODE_PRIVATE)
          val seen = prefs.getLong("seen", 0L)
          val fresh = am.getHistoricalProcessExitReasons(packageName, 0, 10).filter { it.timestamp > seen }
          if (fresh.isNotEmpty()) {
              prefs.edit().putLong("seen", fresh.maxOf { it.timestamp }).apply()
          }
          val crash = File(filesDir, "last_crash.txt").takeIf { it.isFile }?.let { file ->
              val text = runCatching { file.readText() }.getOrNull()
              file.delete()
              text
          }
          // Shows this process id, how many times this process has created the activity, the
          // current display, how many instances are alive, and why the last one was destroyed.
          val header = "本进程 pid " + android.os.Process.myPid() + " 第 " + windowCreations +
              " 次建界面（屏 " + runCatching { currentDisplayId }.getOrDefault(-1) + "，同时 " +
              liveActivities.count { it.get() != null } + " 个）" + (lastDestroy?.let { "，上一个: $it" } ?: "")
          // A normal self-exit of the player process, or its end by signal 9, is left out. The
          // rest is listed newest first. PSS is given in kilobytes, so 524288 shows as 512 MB.
          listOfNotNull(header, crash?.let { "上次崩溃的堆栈: $it" }) + fresh
              .filter {
                  // 播放进程自己退出或被 kill -9 是正常收场
                  !(it.reason == ApplicationExitInfo.REASON_EXIT_SELF && it.processName.endsWith(":player")) &&
                      !(it.reason == ApplicationExitInfo.REASON_SIGNALED && it.status == 9 &&
                          it.processName.endsWith(":player"))
              }
              .sortedByDescending { it.timestamp }
              .map { exit ->
                  val reason = when (exit.reason) {
                      ApplicationExitInfo.REASON_EXIT_SELF -> "自己退出"
                      ApplicationExitInfo.REASON_SIGNALED -> "被信号结束 (" + exit.status + ')'
                      ApplicationExitInfo.REASON_LOW_MEMORY -> "内存不够被系统结束"
                      ApplicationExitInfo.REASON_CRASH -> "崩溃 (Java)"
                      ApplicationExitInfo.REASON_CRASH_NATIVE -> "崩溃 (native)"
                      ApplicationExitInfo.REASON_ANR -> "无响应 (ANR)"
                      ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "占用过多被系统结束"
                      ApplicationExitInfo.REASON_USER_REQUESTED -> "用户结束"
                      ApplicationExitInfo.REASON_USER_STOPPED -> "用户强行停止"
                      ApplicationExitInfo.REASON_OTHER -> "其他"
                      else -> "原因 " + exit.reason
                  }
                  val time = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(Date(exit.timestamp))
                  // The process name loses the package prefix, so ":player" is shown as is and the
                  // main process gets its own label.
                  val process = exit.processName.removePrefix(packageName).ifEmpty { "主进程" }
                  time + " · " + process + " · " + reason + " · " + (exit.description ?: "") +
                      " · 内存 " + exit.pss / 1024 + " MB"
              }
      } catch (e: Exception) {
          listOf("读不到上次退出的原因: $e")
      }
  }

  /**
   * Shared by every instance in the process and kept across activity recreation. It is reset only
   * when the process dies.
   */
  companion object {
      /**
       * Allows at most one automatic display move per process, whichever of the two rules in
       * onCreate triggers it.
       */
      private var movedToDisplay = false
      private var windowCreations = 0
      private var lastDestroy: String? = null
      private var crashHookInstalled = false
      private val liveActivities = mutableListOf<WeakReference<MainActivity>>()

      /**
       * Uses the application context captured before the activity finished. A failed start is only
       * logged, so no window opens in that case.
       */
      private fun startOnDisplay(context: Context, again: Intent, display: Display) {
          try {
              context.startActivity(again,
                  ActivityOptions.makeBasic().setLaunchDisplayId(display.displayId).toBundle())
          } catch (e: Exception) {
              Log.w("Bravitor", "couldn't open on the upper screen: $e")
          }
      }
  }

}
