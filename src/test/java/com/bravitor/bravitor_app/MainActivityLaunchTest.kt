/*
 * Drives the "bravitor/device" channel through LauncherRig under Robolectric and checks what the
 * launcher starts for other apps and what it reports back. Each test sends a launch template and a
 * game path. It then pops the started intents from rig.nextStarted(), each paired with its display
 * id and newest first, and reads either the "lastLaunch" device value or the reply's kind and
 * error fields. A fresh LauncherRig is made before each test and closed after it, and game files
 * are kept in a cache folder held in dir. Inside a test, screen choices, preferences, installed
 * packages and granted folders are set before the launch that reads them.
 */
package com.bravitor.bravitor_app

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.DocumentsContract
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** "launch" and "viewIn" on "bravitor/device": other apps started on a game, and what they are given. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MainActivityLaunchTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var rig: LauncherRig
    private lateinit var dir: File

    @Before fun start() {
        rig = LauncherRig()
        // The Vita tests put game files and a ux0/app folder in here. The installed flag they
        // expect follows whether ux0/app holds a folder named by the title ID.
        dir = File(app.cacheDir, "games").apply { mkdirs() }
    }

    /**
     * Closes whichever rig is current; nativeTextFollowsTheUiLanguage replaces rig more than once
     * and closes each old one itself.
     */
    @After fun close() = rig.close()

    /**
     * Runs launch through rig.call. The saved screen choice is looked up by this platform together
     * with the path. Tests whose launch must stay open on a folder picker use
     * rig.dart.callFromDart instead.
     */
    private fun launch(args: String, path: String, platform: String = "") =
        rig.call("bravitor/device", "launch", mapOf("args" to args, "path" to path, "platform" to platform))

    /**
     * Registers com.dsemu.drastic, with an install time and a target SDK filled in, so that the
     * DraStic tests launch against an installed package.
     */
    private fun installDrastic() = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = "com.dsemu.drastic"
        firstInstallTime = 5
        applicationInfo = ApplicationInfo().apply { packageName = "com.dsemu.drastic"; targetSdkVersion = 30 }
    })

    /**
     * For the path /storage/emulated/0/Games/GBA/My Game.gba, {file.basename} gives My Game,
     * {file.name} gives My Game.gba and {file.dir} gives the folder with no trailing slash.
     * {file.saf} gives a document URI inside the tree primary:Games, with the colon, slashes and
     * space percent-encoded. The quotes around {file.path} keep the space inside one argument.
     * --ei makes an int, --ez turns 1 into true, --esa splits on commas, and --user 0 does not
     * stop the launch.
     */
    @Test fun launchTurnsTheTemplateIntoAnIntent() {
        val path = "/storage/emulated/0/Games/GBA/My Game.gba"
        val reply = launch("-n com.example.emu/.Main -a android.intent.action.VIEW -c android.intent.category.DEFAULT " +
            "-d \"{file.path}\" -t application/x-gba -e title \"{file.basename}\" --es name {file.name} --es dir {file.dir} " +
            "--es saf {file.saf} --ei level 3 --ez fast 1 --esa list a,b --user 0 --activity-clear-task", path)
        assertEquals(true, reply.value)
        val intent = rig.nextStarted()!!.first
        // The leading dot in com.example.emu/.Main is prefixed with the package, which gives the
        // class com.example.emu.Main.
        assertEquals(ComponentName("com.example.emu", "com.example.emu.Main"), intent.component)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT))
        assertEquals(Uri.parse(path), intent.data)
        assertEquals("application/x-gba", intent.type)
        assertEquals("My Game", intent.getStringExtra("title"))
        assertEquals("My Game.gba", intent.getStringExtra("name"))
        assertEquals("/storage/emulated/0/Games/GBA", intent.getStringExtra("dir"))
        assertEquals("content://com.android.externalstorage.documents/tree/primary%3AGames/document/" +
            "primary%3AGames%2FGBA%2FMy%20Game.gba", intent.getStringExtra("saf"))
        assertEquals(3, intent.getIntExtra("level", 0))
        assertTrue(intent.getBooleanExtra("fast", false))
        assertEquals(listOf("a", "b"), intent.getStringArrayExtra("list")!!.toList())
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // lastLaunch is a one-line summary of the intent. Only the part before the extras marker
        // is compared, so the form of the extras is not pinned.
        assertEquals("组件=com.example.emu/.Main 动作=android.intent.action.VIEW 数据=$path 类型=application/x-gba",
            (rig.device("lastLaunch") as String).substringBefore(" 附加="))
    }

    /**
     * {file.provider} becomes a content URI of the app's own games authority, with the absolute
     * path placed under /root. The read-grant flag and the same URI in clipData go with it.
     */
    @Test fun launchGrantsAProviderUriAndTellsAFailure() {
        launch("-n com.example.ps2/.Main -d {file.provider}", "/storage/emulated/0/Games/a.iso")
        val intent = rig.nextStarted()!!.first
        assertEquals("content://com.bravitor.bravitor_app.games/root/storage/emulated/0/Games/a.iso", intent.dataString)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(intent.data, intent.clipData!!.getItemAt(0).uri)
        // An app that is not there: the launch answers false and lastLaunch says why.
        shadowOf(app).checkActivities(true)
        assertEquals(false, launch("-n com.example.none/.Main", "/storage/emulated/0/Games/a.iso").value)
        assertTrue(rig.device("lastLaunch") as String, (rig.device("lastLaunch") as String).startsWith("失败: "))
    }

    /**
     * Both the backdrop colour under second_ground and the game's "lower" choice must be saved
     * before the launch. addDisplay returns the new display's id, which both started intents are
     * expected to target.
     */
    @Test fun launchOnTheOtherScreenPutsTheBackdropBehindTheGame() {
        app.getSharedPreferences("bravitor_second_screen", Context.MODE_PRIVATE).edit()
            .putInt("second_ground", 0xff203040.toInt()).commit()
        val lower = ShadowDisplayManager.addDisplay("w800dp-h480dp")
        val path = "/storage/emulated/0/Games/a.gba"
        rig.call("bravitor/player", "setScreen", mapOf("platform" to "GBA", "rom" to path, "value" to "lower"))
        launch("-n com.example.emu/.Main", path, "GBA")
        // Newest first: the game, then the backdrop started just before it.
        assertEquals(lower, rig.nextStarted()!!.second)
        val (backdrop, backdropDisplay) = rig.nextStarted()!!
        assertEquals(GameBackdrop::class.java.name, backdrop.component!!.className)
        assertEquals(lower, backdropDisplay)
        // Building the backdrop from its own started intent shows that it paints the saved colour
        // on the content view's first child.
        val shown = Robolectric.buildActivity(GameBackdrop::class.java, backdrop).setup().get()
        val content = shown.findViewById<android.view.ViewGroup>(android.R.id.content)!!
        assertEquals(0xff203040.toInt(), (content.getChildAt(0).background as ColorDrawable).color)
        // The launcher on top again closes it.
        rig.activity.onTopResumedActivityChanged(true)
        assertTrue(shown.isFinishing)
    }

    @Test fun viewInOpensTheGameInTheNamedApp() {
        val viewer = ComponentName("com.example.viewer", "com.example.viewer.View")
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("content")
            addDataType("*/*")
        })
        val args = mapOf("package" to "com.example.viewer", "path" to "/storage/emulated/0/Games/a.zip")
        assertEquals(true, rig.device("viewIn", args))
        val intent = rig.nextStarted()!!.first
        assertEquals("com.example.viewer", intent.`package`)
        assertEquals("content://com.bravitor.bravitor_app.games/root/storage/emulated/0/Games/a.zip", intent.dataString)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(false, rig.device("viewIn", args + ("package" to "com.example.none")))
        assertNull(rig.nextStarted())
    }

    /**
     * Builds a param.sfo holding the single key TITLE_ID. keyTable is 20 + 16: a 20-byte header (4
     * magic bytes and four little-endian ints) plus one 16-byte index entry (two shorts and three
     * ints). The key is 9 bytes with its terminating zero. For PCSE00002 the padded value is 12
     * bytes, so the buffer is 36 + 9 + 12 = 57 bytes.
     */
    private fun sfo(id: String): ByteArray {
        val key = "TITLE_ID\u0000".toByteArray()
        val value = (id + "\u0000\u0000\u0000").toByteArray()
        val keyTable = 20 + 16
        val dataTable = keyTable + key.size
        return ByteBuffer.allocate(dataTable + value.size).order(ByteOrder.LITTLE_ENDIAN).apply {
            put(byteArrayOf(0, 'P'.code.toByte(), 'S'.code.toByte(), 'F'.code.toByte()))
            putInt(0x101); putInt(keyTable); putInt(dataTable); putInt(1)
            // Index entry: key offset 0, a format short, the used and total value length (both the
            // padded size), then data offset 0.
            putShort(0); putShort(0x204); putInt(value.size); putInt(value.size); putInt(0)
            put(key); put(value)
        }.array()
    }

    private fun vita(path: String) = rig.device("vitaStatus", mapOf("path" to path)) as Map<*, *>

    /**
     * Each ID source is tried in turn. A .vpk's file name gives the ID upper-cased, and the file
     * need not exist. A folder gives it through sce_sys/param.sfo, and a file that starts with 127
     * and PKG gives it through the string at byte 48. A zip gives it through its top folder.
     * installed stays null until ux0/app exists, and after that it is true or false by whether the
     * ID's folder is there.
     */
    @Test fun vitaStatusFindsTheTitleIdWhereverItIs() {
        assertEquals(mapOf("id" to "PCSE00001", "installed" to null), vita(File(dir, "pcse00001.vpk").path))
        File(dir, "Game/sce_sys").mkdirs()
        File(dir, "Game/sce_sys/param.sfo").writeBytes(sfo("PCSE00002"))
        val pkg = ByteArray(96).also {
            it[0] = 127; "PKG".toByteArray().copyInto(it, 1); "UP0001-PCSE00003_00".toByteArray().copyInto(it, 48)
        }
        File(dir, "b.pkg").writeBytes(pkg)
        ZipOutputStream(File(dir, "c.zip").outputStream()).use {
            it.putNextEntry(ZipEntry("PCSE00004/eboot.bin")); it.write(1); it.closeEntry()
        }
        File(dir, "ux0/app/PCSE00002").mkdirs()
        assertEquals(mapOf("id" to "PCSE00002", "installed" to true), vita(File(dir, "Game").path))
        assertEquals(mapOf("id" to "PCSE00003", "installed" to false), vita(File(dir, "b.pkg").path))
        assertEquals("PCSE00004", vita(File(dir, "c.zip").path)["id"])
        // Only a match counts: a plain name is no ID.
        assertEquals(mapOf("id" to null, "installed" to null), vita(File(dir, "Some Game.vpk").path))
        // A bracketed ID inside a longer name is found and upper-cased.
        assertEquals("PCSE00005", vita(File(dir, "Some Game [pcse00005].vpk").path)["id"])
    }

    /**
     * {file.titleid} is filled from the game file's name. While ux0/app lacks PCSE00006, the reply
     * is an error with code notInstalled and the ID as its message, and nothing starts. Once the
     * folder exists, the quoted -e value becomes -r PCSE00006.
     */
    @Test fun launchOfAVitaTitleThatIsNotInstalledSaysWhich() {
        File(dir, "ux0/app").mkdirs()
        val args = "-n org.vita3k.emulator/.Emulator -e AppStartParameters \"-r {file.titleid}\""
        val reply = launch(args, File(dir, "PCSE00006.vpk").path)
        assertEquals("error", reply.kind)
        assertEquals("notInstalled", reply.errorCode)
        assertEquals("PCSE00006", reply.errorMessage)
        assertNull(rig.nextStarted())
        File(dir, "ux0/app/PCSE00006").mkdirs()
        assertEquals(true, launch(args, File(dir, "PCSE00006.vpk").path).value)
        assertEquals("-r PCSE00006", rig.nextStarted()!!.first.getStringExtra("AppStartParameters"))
    }

    /**
     * callFromDart hands back the reply before it is answered, so the test sees it still open
     * while the tree picker waits. The tree primary:Games maps a.nds under Games/DS to the encoded
     * document primary:Games/DS/a.nds. The second launch returns the same URI with no picker.
     * After forgetDrasticFolder, cancelling the picker gives the error code drasticFolder.
     */
    @Test fun drasticAsksForItsFolderOnceAndForgetsIt() {
        installDrastic()
        val args = "-n com.dsemu.drastic/.DraSticActivity -d {file.path}"
        val path = "/storage/emulated/0/Games/DS/a.nds"
        val reply = rig.dart.callFromDart("bravitor/device", "launch", mapOf("args" to args, "path" to path))
        val picker = shadowOf(rig.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        assertFalse(reply.done)
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Games")
        shadowOf(rig.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        assertEquals(true, reply.value)
        val saf = "content://com.android.externalstorage.documents/tree/primary%3AGames/document/primary%3AGames%2FDS%2Fa.nds"
        assertEquals(saf, rig.nextStarted()!!.first.dataString)
        // Remembered: no picker the second time.
        assertEquals(true, launch(args, path).value)
        assertEquals(saf, rig.nextStarted()!!.first.dataString)
        rig.device("forgetDrasticFolder")
        val again = rig.dart.callFromDart("bravitor/device", "launch", mapOf("args" to args, "path" to path))
        val second = shadowOf(rig.activity).nextStartedActivityForResult
        shadowOf(rig.activity).receiveResult(second.intent, Activity.RESULT_CANCELED, null)
        assertEquals("drasticFolder", again.errorCode)
    }

    @Test fun nativeTextFollowsTheUiLanguage() {
        installDrastic()
        // Closes the current rig, stores flutter.ui_language, builds a new rig and starts a
        // DraStic launch. The folder prompt is then read from the latest toast, and the launch is
        // left unanswered.
        fun pickerToast(language: String): String {
            rig.close()
            app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.ui_language", language).commit()
            rig = LauncherRig()
            rig.dart.callFromDart("bravitor/device", "launch",
                mapOf("args" to "-n com.dsemu.drastic/.DraSticActivity -d {file.path}", "path" to "/sdcard/a.nds"))
            return ShadowToast.getTextOfLatestToast()
        }
        assertEquals("Pick the folder you chose in DraStic's \"Load new game\"", pickerToast("en"))
        assertEquals("选你在 DraStic「载入新游戏」里选的那个文件夹", pickerToast("zh"))
    }
}
