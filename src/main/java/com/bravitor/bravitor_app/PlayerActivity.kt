/*
 * Runs a game in the emulator core and builds the in-game menu pages around it. Each page is a
 * function that calls setPageTitle, addRow and addNote; row actions change state kept in prefs
 * (keyed by saveBase.name) or in NativeCore, then call refreshMenu to rebuild the page shown.
 * Cheat lookups and downloads run on a new thread and post back with runOnUiThread, while option
 * reads go through runLoading with a callback. Cheats live in three places that must stay in step:
 * a list in memory, a .cht-style file, and per-position on/off flags in prefs. pushCheats hands
 * the switched-on codes to the core. Archived ROMs are unpacked before the core opens them, and
 * leaving the game writes the auto slot first unless in museum mode.
 */
package com.bravitor.bravitor_app

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.hardware.display.DisplayManager
import android.net.Uri
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES20
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.bios.BoxEditorView
import app.bios.CircleSelectorView
import app.bios.CheatConverter
import app.bios.CheatDatabase
import app.bios.CheatTranslator
import app.bios.EmulatorSettingsText
import app.bios.GameNameResolver
import app.bios.GpuDriverManager
import app.bios.Localizer
import app.bios.MaskPackManager
import app.bios.SettingsTranslator
import app.bios.TextConverter
import com.github.junrar.Archive
import core.NativeCore
import org.apache.commons.compress.archivers.sevenz.SevenZFile
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipFile
import kotlin.concurrent.thread

class PlayerActivity : PlayerSupport() {

    /**
     * One cheat as read from the cheat file, holding its description and its code string. Its
     * position in cheats is what keys its on/off flag in prefs.
     */
    private data class Cheat(val name: String, val code: String)

    /**
     * Archive entries are handled as (name, uncompressed size, is directory) triples for all three
     * archive kinds; these accessors read them.
     */
    private val entryName: (Triple<String, Long, Boolean>) -> String = { it.first }

    private val entrySize: (Triple<String, Long, Boolean>) -> Long = { it.second }

    private val entryIsDirectory: (Triple<String, Long, Boolean>) -> Boolean = { it.third }

    /**
     * Prefixes an extension with a dot for the error message when no game is found, e.g. "gba"
     * becomes ".gba".
     */
    private val withDot: (String) -> CharSequence = { "." + it }

    /**
     * Matches the value names of a top-screen-only layout; it is the fourth filter in applyLayout.
     */
    private val isTopSetting: (String) -> Boolean = { it == "top only" || it == "top" }

    private val labelOf: (String) -> CharSequence = { labelFor(it) }

    /**
     * Builds a mapper that keeps only the last path component, so the entry "roms/a/game.gba"
     * yields "game.gba".
     */
    private fun <T> fileNameOf(name: (T) -> String): (T) -> CharSequence = { File(name(it)).name }

    // The first tap only arms the delete; a second tap on the same cheat removes it.
    private fun deleteCheatAction(index: Int, cheat: Cheat): () -> Unit = {
        if (armedCheatDelete != index) {
            // Arming a different row replaces any earlier armed index, so at most one cheat is
            // armed at a time.
            armedCheatDelete = index
        } else {
            // Reset before removal so the armed index cannot point into the shortened list.
            armedCheatDelete = -1
            // Keeps the indices other than the deleted one, e.g. deleting 1 of 3 keeps [0, 2];
            // replaceCheats then moves their flags to positions 0 and 1.
            val kept = cheats.indices.filter { it != index }
            replaceCheats(kept.map { cheats[it] }, kept)
            showNotice(TextConverter.convert("已删除「${cheat.name}」"))
        }
        refreshMenu()
    }

    /**
     * Returns a deferred writer for the auto slot's thumbnail (slot -1). With a null screenshot it
     * writes nothing.
     */
    private fun thumbnailWriter(bitmap: Bitmap?): () -> Unit = {
        if (bitmap != null) {
            // The file is truncated and rewritten as PNG; the quality argument has no effect
            // because PNG is lossless.
            FileOutputStream(getThumbnailFile(-1)).use { stream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream)
            }
        }
    }

    // Looks up cheat candidates by the saved name, the ROM file name and the title.
    private fun loadCheatList(): () -> Unit = {
        val nameFile = File(cheatsFile.parentFile, saveBase.name + ".name").takeIf { it.isFile }
        val savedName = nameFile?.readText()?.trim()
        val names = listOfNotNull(
            savedName,
            GameNameResolver.resolveGameName(intent.getStringExtra("rom") ?: ""),
            intent.getStringExtra("title")
        )
        val result = runCatching { CheatDatabase.findMatchingCheats(platform, names) }
        runOnUiThread {
            // Exactly one of the two ends up set: a list on success (possibly empty), or an error
            // text on failure. cheatsPage picks its rows from them.
            cheatCandidates = result.getOrNull()
            cheatLoadError = result.exceptionOrNull()?.let {
                TextConverter.convert("连不上 libretro 金手指库（${it.javaClass.simpleName}），检查网络后重试。")
            }
            // Rebuilds only when the open menu is showing the cheats page, so a late answer does
            // not redraw some other page.
            if (menuPanel.visibility == View.VISIBLE && isCheatsPageShown) {
                refreshMenu()
            }
        }
    }

    /**
     * Downloads on a fresh thread and reports on the UI thread.
     */
    private fun downloadCheatsAction(url: String): () -> Unit = {
        thread {
            // Any exception from the download counts as failure; the notice only says that it
            // failed.
            val ok = runCatching { CheatDatabase.downloadCheat(platform, url, cheatsFile) }.isSuccess
            runOnUiThread {
                if (!ok) {
                    showNotice(TextConverter.convert("下载失败"))
                    return@runOnUiThread
                }
                // Rereads the cheats from cheatsFile after the download, then hands the
                // switched-on codes to the core.
                cheats = loadCheats()
                showNotice(TextConverter.convert("已添加 ${cheats.size} 个金手指"))
                pushCheats()
                refreshMenu()
            }
        }
    }

    /**
     * Returns a stepper over mask packs. A current index of -1 (the pack is not in the list) is
     * treated as 0 before stepping.
     */
    private fun selectSkinStep(
        onPick: (MaskPackManager.MaskPack) -> Unit,
        items: List<MaskPackManager.MaskPack>,
        current: Int
    ): (Int) -> Unit = { step ->
        onPick(items[wrapStep(items.size, current.coerceAtLeast(0), step)])
    }

    /**
     * Reads the core's options through runLoading and stores them, which also persists them. Only
     * then does it open the options page.
     */
    private fun optionsAction(): () -> Unit = {
        runLoading({ readOptions() }, {
            options = it
            openPage(::optionsPage)
        })
    }

    private fun discsAction(): () -> Unit = {
        openPage(::discsPage)
    }

    /**
     * Clears any selected disc so the page opens with nothing chosen.
     */
    private fun discsResetAction(): () -> Unit = {
        pendingDisc = -1
        openPage(::discsPage)
    }

    /**
     * Wraps in both directions: with 3 presets, 0 - 1 gives (0 - 1 + 3) % 3 = 2. It needs a
     * non-empty preset list, which optionsPage checks before offering this row.
     */
    private fun presetStepAction(): (Int) -> Unit = { step ->
        presetIndex = (presetIndex + step + presets.size) % presets.size
        refreshMenu()
    }

    /**
     * Ignores the step's direction; any step flips whether single-value options are listed.
     */
    private fun toggleAction(): (Int) -> Unit = {
        showAllOptions = !showAllOptions
        refreshMenu()
    }

    // Opens a web search for a walkthrough of the current game.
    private fun guideAction(): () -> Unit = {
        val system = platform.replace("N3DS", "3DS").replace("MDCD", "MD")
        val query = "${intent.getStringExtra("title") ?: saveBase.name} $system 攻略"
        val result = runCatching {
            // Platform codes N3DS and MDCD are folded into 3DS and MD for the query, and the title
            // falls back to the save base name. startActivity throws when no app handles the VIEW
            // intent, and runCatching turns that into the notice below.
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://m.bilibili.com/search?keyword=" + Uri.encode(query)))
            )
        }
        if (result.exceptionOrNull() != null) {
            showNotice(TextConverter.convert("没有能打开网页的浏览器"))
        }
    }

    private fun exitAction(): () -> Unit = {
        Companion.releaseCore()
        finishGame(true)
    }

    // ===== 启动与退出 =====

    /**
     * A ROM in a zip, 7z or rar archive is unpacked into [into]: the entry the core opens, else the
     * largest file. Archives the core opens itself (arcade sets) are run as they are.
     */
    fun unpackRom(rom: File, into: File): File {
        // Compared case-insensitively, so ROM.ZIP counts as zip.
        val kind = rom.extension.lowercase()
        // Returns the file untouched when it is not an archive. It also does so when the core
        // lists the archive's own extension, e.g. a core that takes zip opens zip files directly.
        if (kind !in listOf("zip", "7z", "rar") || kind in NativeCore.extensions) return rom
        // This first pass only lists entries. The archive is opened a second time below to copy
        // the chosen one, because these handles are closed once the listing ends.
        val entries: List<Triple<String, Long, Boolean>> = when (kind) {
            "zip" -> ZipFile(rom).use { zip ->
                zip.entries().toList().map { Triple(EntryNameMapper(it), EntrySizeMapper(it), DirectoryEntryMapper(it)) }
            }
            "7z" -> SevenZFile.builder().setFile(rom).get().use { s -> generateSequence(ListEntryProvider(s)).map(EntryToTriple).toList() }
            else -> Archive(rom).use { rar -> rar.fileHeaders.map { Triple(NameMapper(it), it.fullUnpackSize, it.isDirectory) } }
        }
        // Directories never become the pick.
        val files = entries.filterNot(entryIsDirectory)
        // Prefers the first entry, in archive order, whose extension the core lists; failing that,
        // the largest file by uncompressed size. An archive with no files raises an error naming
        // the accepted extensions.
        val pick = files.firstOrNull { File(entryName(it)).extension.lowercase() in NativeCore.extensions }
            ?: files.maxByOrNull(entrySize)
            ?: error("no game in ${rom.name} (${NativeCore.extensions.joinToString("/", transform = withDot)})")
        // The unpack folder is created if needed, and an existing file of the same name is
        // overwritten.
        into.mkdirs()
        // Only the entry's last name component is used, so nested folders in the archive are
        // flattened into [into].
        val out = File(into, fileNameOf(entryName)(pick).toString())
        out.outputStream().use { dst ->
            when (kind) {
                "zip" -> ZipFile(rom).use { zip -> zip.getInputStream(zip.getEntry(entryName(pick))).use { it.copyTo(dst) } }
                "7z" -> SevenZFile.builder().setFile(rom).get().use { s ->
                    val entry = s.entries.first { it.name == entryName(pick) }
                    // The 7z entry is found again by name, and its stream is copied into the
                    // output file.
                    s.getInputStream(entry).use { it.copyTo(dst) }
                }
                else -> Archive(rom).use { rar -> rar.extractFile(rar.fileHeaders.first { NameMapper(it) == entryName(pick) }, dst) }
            }
        }
        // The caller gets the unpacked file in place of the archive.
        return out
    }

    /** Keeps the game where it is in the auto slot (unless in museum mode), then ends the player. */
    fun stopEmulation() {
        // The auto slot is written before the core is released, since the state comes from the
        // running core.
        saveAuto()
        Companion.releaseCore()
        finishGame(true)
    }

    private fun saveAuto() {
        // Museum mode never writes the auto slot or its thumbnail.
        if (intent.getBooleanExtra("museum", false)) return
        // The thumbnail is written only when the state saved, so the slot file and its picture
        // stay paired. A null screenshot writes no picture.
        if (NativeCore.saveState(getSlotFile(-1))) thumbnailWriter(screenshot())()
    }

    /** The launcher starts the game again on the other screen, from the auto slot. */
    private fun moveToOtherScreen() {
        // The game's current place is saved first, because the relaunch on the other screen reads
        // it from the auto slot.
        saveAuto()
        // The broadcast carries all of this activity's extras, with "other" flipped so that each
        // move switches screen.
        sendBroadcast(
            Intent("com.bravitor.bravitor_app.PLAYER_MOVE").setPackage(packageName)
                .putExtras(intent)
                .putExtra("other", !intent.getBooleanExtra("other", false))
                .putExtra("restartFresh", false)
                // Back from the auto slot just saved, not from the slot the game was started with.
                .putExtra("load", null as String?)
        )
        Companion.releaseCore()
        finishGame(false)
    }

    // ===== 金手指 =====

    private var cheats: List<Cheat> = emptyList()
    /**
     * Index of the cheat whose delete is armed on the delete page; -1 when none is armed.
     */
    var armedCheatDelete = -1
    /**
     * Cheat files found for this game: null while not yet known, empty when none match.
     */
    var cheatCandidates: List<String>? = null
    var cheatLoadError: String? = null
    /**
     * True while a lookup thread may be running, so rebuilding the page does not start a second
     * one.
     */
    private var cheatLookup = false
    /**
     * Byte value being searched for, always kept within 0..255.
     */
    private var searchValue = 0
    /**
     * Addresses still matching after the last search, mapped to their values at that time. Null
     * before the first search means every address is a candidate.
     */
    private var searchHits: Map<Int, Int>? = null

    /**
     * Reads the game's cheat file (`cheats = N`, `cheatK_desc`, `cheatK_code`, as .cht files have);
     * without one, a `.pnach` of the game beside it is read as cheat text.
     */
    private fun loadCheats(): List<Cheat> {
        // A .pnach is only read when the game has no cheat file.
        val pnach = File(cheatsFile.parentFile, saveBase.name + ".pnach")
        val text = when {
            cheatsFile.isFile -> cheatsFile.readText()
            pnach.isFile -> CheatConverter.toCheatText(pnach.readText())
            else -> return emptyList()
        }
        // Each line with an '=' becomes a key-value pair, trimmed and with surrounding double
        // quotes removed. Lines without '=' are dropped, and a repeated key keeps its last value.
        val fields = text.lines().mapNotNull { line ->
            line.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0].trim() to it[1].trim().trim('"') }
        }.toMap()
        // A missing or non-numeric count gives no cheats, even when cheat entries are present.
        val count = fields["cheats"]?.toIntOrNull() ?: 0
        // Entries without a code are skipped, and those without a description get "#i", e.g. "#2".
        // A skipped entry moves later cheats to lower positions in the list.
        return (0 until count).mapNotNull { i ->
            val code = fields["cheat${i}_code"] ?: return@mapNotNull null
            Cheat(fields["cheat${i}_desc"] ?: "#$i", code)
        }
    }

    /** Keeps [list], the cheats that were at [kept], with their on/off flags moved along. */
    private fun replaceCheats(list: List<Cheat>, kept: List<Int>) {
        // Flags are keyed by base name and position, e.g. cheat_<base>_3.
        val base = saveBase.name
        // The old flags are read before any key is removed; otherwise every kept cheat would read
        // as off.
        val flags = kept.map { isCheatOn(it) }
        prefs.edit().apply {
            // Removes the keys of every old position, then writes the kept flags at their new
            // positions.
            cheats.indices.forEach { remove("cheat_${base}_$it") }
            flags.forEachIndexed { i, on -> putBoolean("cheat_${base}_$i", on) }
        }.apply()
        // The in-memory list changes at once. The file write is handed to runInBackground with a
        // callback that calls pushCheats.
        cheats = list
        runInBackground({
            cheatsFile.parentFile?.mkdirs()
            // Rewrites the whole file in the same cheats / cheatK_desc / cheatK_code form that
            // loadCheats reads.
            cheatsFile.writeText(buildString {
                append("cheats = ${list.size}\n")
                list.forEachIndexed { i, c -> append("cheat${i}_desc = \"${c.name}\"\ncheat${i}_code = \"${c.code}\"\n") }
            })
        }, ReplaceCallback { pushCheats() })
    }

    /** Hands the switched-on cheats to the core. */
    fun pushCheats() {
        // Loads from file on first use. An empty list triggers a reload on every call.
        if (cheats.isEmpty()) cheats = loadCheats()
        // The core receives only the codes whose flag is on, in list order, and an empty list when
        // none are on.
        NativeCore.setCheats(cheats.indices.filter { isCheatOn(it) }.map { cheats[it].code })
    }

    /**
     * A cheat counts as off when no flag is stored for it.
     */
    fun isCheatOn(index: Int): Boolean = prefs.getBoolean("cheat_" + saveBase.name + "_" + index, false)

    /**
     * Pushes the cheats, and rebuilds the menu only when the cheats page is the one marked as
     * shown.
     */
    fun reloadCheatMenu() {
        pushCheats()
        if (isCheatsPageShown) refreshMenu()
    }

    private fun onOff(on: Boolean) = TextConverter.convert(if (on) "开" else "关")

    fun cheatsPage() {
        setPageTitle(TextConverter.convert("金手指"))
        // Marks the cheats page as shown so that late lookup results and reloadCheatMenu know to
        // rebuild it.
        isCheatsPageShown = true
        if (cheats.isEmpty()) cheats = loadCheats()
        cheats.forEachIndexed { i, cheat ->
            addRow(CheatTranslator.withTranslation(cheat.name), onOff(isCheatOn(i)), ToggleCheatAction(this, i))
        }
        addRow(TextConverter.convert("搜索内存"), click = CheatSearchAction(this))
        // Memory search is always offered; the delete page only when there are cheats to delete.
        if (cheats.isNotEmpty()) addRow(TextConverter.convert("删除金手指"), click = DeletePageAction(this))
        // Copied into locals so Kotlin can smart-cast them in the branches below, which it cannot
        // do for mutable properties.
        val candidates = cheatCandidates
        val error = cheatLoadError
        when {
            // Tapping the error row clears the error, which lets the next build start a new
            // lookup.
            error != null -> addRow(error, click = {
                cheatLoadError = null
                refreshMenu()
            })
            // A platform missing from the cheat database gets a note and never starts a lookup.
            CheatDatabase.getFolder(platform) == null -> addNote(TextConverter.convert("金手指库里没有这个平台"))
            candidates == null -> {
                addNote(TextConverter.convert("正在找这个游戏的金手指…"))
                if (!cheatLookup) {
                    cheatLookup = true
                    // loadCheatList returns the lookup body. It runs on a new thread and posts its
                    // result to the UI thread.
                    thread(block = loadCheatList())
                }
            }
            candidates.isEmpty() -> addNote(TextConverter.convert("金手指库里没有这个游戏"))
            else -> candidates.forEach { addRow(TextConverter.convert("下载：") + it, click = downloadCheatsAction(it)) }
        }
        // Once a result or an error has arrived the running flag is dropped, so clearing the error
        // can start a fresh lookup.
        if (error != null || candidates != null) cheatLookup = false
    }

    /** Finds memory bytes by value and turns one into a cheat that holds it. */
    fun cheatSearchPage() {
        setPageTitle(TextConverter.convert("搜索内存"))
        // Memory is read anew on every page build, each byte as an unsigned value 0..255 keyed by
        // its index.
        val values = NativeCore.memory.withIndex().associate { it.index to (it.value.toInt() and 0xFF) }
        // Before the first search every address counts; after it, only the last hits do.
        val hits = searchHits?.keys ?: values.keys
        // Stepping wraps: 255 + 1 gives 0, and 0 - 1 gives 255.
        addRow(TextConverter.convert("数值"), "$searchValue", { step ->
            searchValue = (searchValue + step + 256) % 256
            refreshMenu()
        })
        // Each search narrows the previous hits using current memory values, keeping the entries
        // ValueMatcher accepts for searchValue. Repeating the search after the game changes a
        // value homes in on fewer addresses.
        addRow(TextConverter.convert("找等于这个数值的位置"), click = {
            searchHits = values.filterKeys { it in hits }.filter(ValueMatcher(searchValue))
            refreshMenu()
        })
        addRow(TextConverter.convert("从头再找"), click = {
            searchHits = null
            refreshMenu()
        })
        addNote(TextConverter.convert("还剩 ${hits.size} 个位置"))
        // Only the first 8 remaining addresses are listed; the note above gives the full count.
        // Tapping one adds a cheat coded address:value in lower-case hex, e.g. address 0x1A3 with
        // value 5 gives "1a3:05". Because replaceCheats has already swapped in the longer list,
        // cheats.size - 1 is the new cheat's index, and its flag is switched on.
        if (searchHits != null) hits.take(8).forEach { address ->
            addRow("%02X = %d".format(address, values[address]), click = {
                val cheat = Cheat("%02X = %d".format(address, searchValue), "%02x:%02x".format(address, searchValue))
                replaceCheats(cheats + cheat, cheats.indices.toList())
                prefs.edit().putBoolean("cheat_" + saveBase.name + "_" + (cheats.size - 1), true).apply()
                pushCheats()
                showNotice(TextConverter.convert("已添加金手指「${cheat.name}」"))
            })
        }
    }

    fun cheatDeletePage() {
        setPageTitle(TextConverter.convert("删除金手指"))
        // Only the cheat whose delete is armed shows the press-again prompt.
        cheats.forEachIndexed { i, cheat ->
            addRow(
                CheatTranslator.withTranslation(cheat.name),
                if (armedCheatDelete == i) TextConverter.convert("再按一次删除") else null,
                click = deleteCheatAction(i, cheat)
            )
        }
    }

    // ===== 内核设置 =====

    /** The core's options with their values, kept per game. */
    var options: List<CheatCode> = emptyList()
        set(value) {
            field = value
            // Every assignment also stores a key-to-value JSON object under options_<base>, so
            // restoreOptions can reapply the values on a later launch.
            prefs.edit().putString("options_" + saveBase.name, JSONObject(value.associate { it.key to it.value }).toString()).apply()
        }
    /**
     * Index into presets; optionsPage clamps it when the page is shown.
     */
    var presetIndex = 0
    var showAllOptions = false
    /**
     * Rebuilt from the core on every read.
     */
    val presets: List<Callback> get() = NativeCore.presets.map { Callback(it.name, it.options, it.free) }

    /** The preset in use runs the core in its free mode. */
    val isFreeMode: Boolean get() = prefs.getBoolean("free_" + saveBase.name, false)

    /**
     * Stored per game under free_<base>; isFreeMode reads the same key.
     */
    fun setFreeMode(free: Boolean) {
        prefs.edit().putBoolean("free_" + saveBase.name, free).apply()
    }

    /**
     * A key the core reports no value for falls back to the option's default.
     */
    fun readOptions(): List<CheatCode> = NativeCore.options.map {
        CheatCode(it.key, it.label, it.values, NativeCore.values[it.key] ?: it.default, it.default, it.category)
    }

    /**
     * Re-reads all options after setting one, so the stored list holds what the core now reports.
     */
    fun applyOption(code: CheatCode, value: String) {
        setOption(code.key, value)
        options = readOptions()
        setSelectedItems(setOf(code.key))
        refreshMenu()
    }

    /** Gives the core this game's saved option values and the layout chosen. */
    fun restoreOptions() {
        // A missing or unparsable JSON string leaves saved null, and then nothing is set.
        val saved = prefs.getString("options_" + saveBase.name, null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        // Only keys the core still offers, with non-empty saved values, are applied; optString
        // gives "" for a missing key.
        NativeCore.options.forEach { o -> saved?.optString(o.key)?.takeIf { it.isNotEmpty() }?.let { setOption(o.key, it) } }
        options = readOptions()
        // The layout is applied last because it works from the options just restored.
        applyLayout()
    }

    /**
     * With Localizer on, the raw value is returned; otherwise the emulator settings text localizes
     * it.
     */
    fun labelFor(value: String): String = if (Localizer.isEnabled) value else EmulatorSettingsText.localize(value)

    fun optionsPage() {
        setPageTitle(TextConverter.convert("内核设置"))
        // Read once, since the getter rebuilds the list on each access.
        val presets = presets
        if (presets.isNotEmpty()) {
            // Clamped so that a stale index, left after the preset list shrinks, still names a
            // preset.
            val preset = presets[presetIndex.coerceIn(0, presets.lastIndex)]
            addRow(TextConverter.convert("预设"), preset.name, presetStepAction(), click = {
                PageSelectListener(presets, this, presetIndex).invoke(0)
                showNotice(TextConverter.convert("已套用「${preset.name}」"))
            })
            // Lists the preset's option entries on one note line, separated by two spaces.
            addNote(preset.options.entries.joinToString("  ", transform = EntryFormatter))
        }
        addRow(TextConverter.convert("显示全部设置"), onOff(showAllOptions), toggleAction())
        var category = ""
        // Options with a single value are hidden unless all are shown. A header is added each time
        // the category changes, so the core's order decides the grouping.
        options.filter { showAllOptions || it.values.size > 1 }.forEach { code ->
            if (code.category != category) {
                category = code.category
                addNote(SettingsTranslator.translateCategory(category))
            }
            // When the current value is not in the list, index is -1: the stepper starts at 0 and
            // the row shows the raw value.
            val index = code.values.indexOfFirst { it.first == code.value }
            val base = index.coerceAtLeast(0)
            val step = if (showAllOptions) OptionSelectAltAction(this, code, code.values, base)
            else OptionSelectAction(this, code, code.values, base)
            addRow(
                (if (Localizer.isEnabled) null else EmulatorSettingsText.titles[code.key]) ?: SettingsTranslator.translatePath(code.label),
                code.values.getOrNull(index)?.second?.let(labelOf) ?: code.value,
                step,
                click = { runLoading(AddCheatAction(code, code.default, this)) { options = it; refreshMenu() } },
                key = code.key,
            )
        }
        // Resets every option to its default through runLoading, then stores and shows the result.
        addRow(TextConverter.convert("全部恢复默认"), click = {
            runLoading(CheatMapLoader(options.associate { it.key to it.default }, this)) {
                options = it
                refreshMenu()
            }
        })
    }

    // ===== 画面 =====

    /** Sets the core's screen layout option to the value of the chosen layout mode. */
    fun applyLayout() {
        // Indexed by getLayoutMode(): 0 top/bottom, 1 left/right, 2 hybrid with top, 3 top only,
        // in the same order as the layout names in videoPage.
        val filters = listOf(TopBottomFilter, LeftRightFilter, HybridTopFilter, isTopSetting)
        for (code in options) {
            val names = code.values.map { it.first }
            // Only options offering a top/bottom or left/right value count as layout options; all
            // others are skipped.
            if (names.none { TopBottomFilter(it.lowercase()) || LeftRightFilter(it.lowercase()) }) continue
            // The first value that the chosen mode's filter accepts wins, and an option with no
            // such value is left alone.
            val value = names.firstOrNull { filters[getLayoutMode()](it.lowercase()) } ?: continue
            // Set only on change, since applyOption re-reads the options and refreshes the menu.
            if (value != code.value) applyOption(code, value)
        }
    }

    /**
     * The layout row appears only when some option offers a top/bottom value.
     */
    private fun hasLayouts() = options.any { code -> code.values.any { TopBottomFilter(it.first.lowercase()) } }

    fun videoPage() {
        setPageTitle(TextConverter.convert("画面"))
        val modes = listOf("保持比例", "拉伸全屏", "整数倍")
        addRow(TextConverter.convert("画面比例"), TextConverter.convert(modes[getVideoMode()]), CycleScaleAction(this))
        // Euclid's gcd as a sequence: 256x192 steps through (256,192), (192,64), (64,0), giving 64
        // and so a 4:3 ratio.
        val gcd = generateSequence(NativeCore.width to NativeCore.height) { (a, b) -> if (b == 0) null else b to a % b }.last().first
        // maxOf keeps a 0x0 frame from dividing by zero; such a frame shows as 0:0.
        addNote(TextConverter.convert("原始比例 ") + PairLabelFormatter(NativeCore.width / maxOf(1, gcd) to NativeCore.height / maxOf(1, gcd)))
        if (hasLayouts()) {
            val layouts = listOf("上下", "左右", "大小屏", "只显示上屏")
            addRow(TextConverter.convert("双屏布局"), TextConverter.convert(layouts[getLayoutMode()]), RotateAction(this))
        }
        addRow(TextConverter.convert("滤镜"), shaders[getShaderIndex()].first, SelectIndexAction(this, getShaderIndex(), shaders), RestoreAction(this, 0))
        addRow(TextConverter.convert("滤镜参数"), onOff(isShaderPanelVisible()), ToggleFlagAction(this))
        if (isShaderPanelVisible()) {
            addRow(TextConverter.convert("滤镜强度"), "${getShaderLevel()}", StepAction(this))
            addRow(TextConverter.convert("帧混合"), "${getBlendFrames()}", StepFramesAction(this))
        }
        addRow(TextConverter.convert("音画同步"), onOff(isAudioSync()), ToggleAudioAction(this))
        addRow(TextConverter.convert("遮罩"), onOff(isMaskShown()), ToggleOverlayAction(this))
        addRow(TextConverter.convert("显示帧数"), onOff(isFrameCountShown()), ToggleSeekAction(this))
        addRow(TextConverter.convert("多线程画面"), onOff(isThreadedVideo()), ChainFlagAction(this))
        addRow(TextConverter.convert("画面恢复默认"), click = ResetActionHandler(this))
    }

    // ===== 遮罩 =====

    fun maskPage() {
        setPageTitle(TextConverter.convert("遮罩"))
        val packs = maskPacks()
        val current = currentMask()
        // Gives -1 when the current pack is missing from the list; selectSkinStep then starts from
        // 0.
        val index = packs.indexOfFirst { it.id == current.pack.id }
        addRow(TextConverter.convert("遮罩"), current.pack.name, selectSkinStep({ pack ->
            applyMask(pack, maskParams(pack))
            refreshMenu()
        }, packs, index))
        // A tint that matches no preset shows the first preset.
        val tint = MaskPackManager.tintPresets.indexOfFirst { it.second == current.params.tint }.coerceAtLeast(0)
        addRow(
            TextConverter.convert("机身色"), TextConverter.convert(MaskPackManager.tintPresets[tint].first),
            SelectIndexHandler(this, current, tint), { SelectIndexAltHandler(this, current, tint).invoke(1) }
        )
        addRow(TextConverter.convert("暗度"), "${current.params.dim}", AdjustLevelHandler(this, current))
        // maskOpacity() indexes the three opacity labels 100%, 70% and 40%.
        addRow(TextConverter.convert("透明度"), listOf("100%", "70%", "40%")[maskOpacity()], SetOverlayCounterHandler(this, current, maskOpacity()))
        addRow(TextConverter.convert("镜面"), onOff(current.params.glass), ToggleGlassHandler(this, current))
        addRow(TextConverter.convert("印花"), onOff(current.params.print), ToggleEnabledHandler(this, current))
        addRow(TextConverter.convert("动态光"), onOff(current.params.motion), ToggleMotionHandler(this, current))
        addRow(TextConverter.convert("房间光"), onOff(current.params.room), ToggleRoomHandler(this, current))
        // Saving as a new preset is offered only for preset packs whose draw style is not OFF.
        if (current.pack.kind == "preset" && current.pack.draw != MaskPackManager.DrawStyle.OFF) {
            // setPackCache(null) runs after the preset is created, so the next read of the pack
            // list picks it up. A null pack means the save failed.
            addRow(TextConverter.convert("存为新预设"), click = {
                val pack = MaskPackManager.createPreset(maskDir, current.pack.name, current.pack.draw, current.params, platform)
                setPackCache(null)
                if (pack != null) applyPack(PackSelection(pack, pack.params)) else showNotice(TextConverter.convert("预设没能存下"))
            })
        }
        // Asks the pack for a layout at the current view size; without one, the screen-window row
        // is left out.
        val layout = viewSize().let { (w, h) -> current.pack.pickLayout(w, h) }
        if (layout != null) {
            addRow(TextConverter.convert("屏幕窗口改为画面默认位置"), click = {
                val ok = MaskPackManager.updateLayoutScreen(current.pack, layout, pictureWindow())
                setPackCache(null)
                refreshOverlay()
                showNotice(TextConverter.convert(if (ok) "屏幕窗口已改" else "屏幕窗口没能改"))
            })
        }
        // The pick comes back under REQUEST_MASK. A device with no document picker throws, and
        // that is shown as a notice.
        addRow(TextConverter.convert("导入图片或遮罩包"), click = {
            val pick = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
            runCatching { startActivityForResult(pick, REQUEST_MASK) }
                .onFailure { showNotice(TextConverter.convert("这台设备打不开文件选择")) }
        })
        // Only packs that are not built in get use and delete rows. Deleting takes two taps, the
        // first arming it by pack id.
        packs.filter { !it.isBuiltin }.forEach { pack ->
            val selection = PackSelection(pack, maskParams(pack))
            addRow(pack.name, TextConverter.convert("使用"), click = ApplyOverlayHandler(this, selection))
            addRow(
                TextConverter.convert("删除「${pack.name}」"),
                if (maskDeleteId == pack.id) TextConverter.convert("再按一次删除") else null,
                click = DeleteOverlayHandler(maskDeleteId == pack.id, this, selection)
            )
        }
    }

    // ===== GPU 驱动 =====

    fun gpuDriverPage() {
        setPageTitle(TextConverter.convert("GPU 驱动"))
        // "auto" and "" are the two built-in choices; any other value is a driver id.
        val chosen = gpuDriver()
        val mark = { on: Boolean -> if (on) TextConverter.convert("使用中") else null }
        addRow(TextConverter.convert("自动"), mark(chosen == "auto"), click = AutoVersionAction(this))
        addRow(TextConverter.convert("系统驱动"), mark(chosen == ""), click = EmptyVersionAction(this))
        // Returns early, so driver rows are listed only on devices that can load custom drivers.
        if (!takesCustomDriver()) {
            addNote(TextConverter.convert("这台设备用不了自定义驱动"))
            return
        }
        val drivers = GpuDriverManager.listDrivers(this)
        // Turnip gets its own row and counts as installed only when it is in the listed drivers.
        val turnip = drivers.firstOrNull { it.id == "turnip-26.2.7" }
        if (takesTurnip()) {
            // Shows the in-use mark when chosen; otherwise it shows a download hint if Turnip is
            // not yet installed.
            addRow("Turnip 26.2.7", mark(chosen == "turnip-26.2.7") ?: if (turnip == null) TextConverter.convert("下载") else null,
                click = InstallTurnipAction(turnip, this))
        } else {
            addNote(TextConverter.convert("Turnip 不支持这块 Adreno"))
        }
        // Every other driver gets a row whose step (left) goes to the delete handler and whose
        // click applies it, as the hint below tells.
        drivers.filter { it !== turnip }.forEach { driver ->
            addRow(driver.name, mark(chosen == driver.id), DeleteConfirmHandler(chosen, driver, this), ApplyVersionAction(driver, this))
        }
        addRow(TextConverter.convert("导入驱动包"), click = OpenDocumentAction(this))
        if (drivers.any { it !== turnip }) showHint(TextConverter.convert("在驱动上按左键删除"))
    }

    /** A custom driver loads through the hook libraries, on an arm64 device whose Vulkan driver is Adreno. */
    private fun takesCustomDriver(): Boolean =
        GpuDriverManager.isVulkanAdreno() && GpuDriverManager.installHooks(this) != null

    /** Turnip runs on the Adreno models it supports, told by the GPU's sysfs model or the GL renderer. */
    private fun takesTurnip(): Boolean = GpuDriverManager.isSupportedAdreno(GpuDriverManager.adrenoModelNumber(glRenderer()))

    /** The GL renderer, e.g. "Adreno (TM) 730", read in a small offscreen context; null without one. */
    private fun glRenderer(): String? {
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        // Without an initialized EGL display nothing can be read, so null.
        if (!EGL14.eglInitialize(display, IntArray(2), 0, IntArray(2), 1)) return null
        try {
            val configs = arrayOfNulls<EGLConfig>(1)
            val count = IntArray(1)
            // Asks for any config that can render ES 2 into a pbuffer.
            val attrs = intArrayOf(EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE)
            // No matching config gives null; eglTerminate still runs in the finally block.
            if (!EGL14.eglChooseConfig(display, attrs, 0, configs, 0, 1, count, 0) || count[0] == 0) return null
            // A 1x1 pbuffer is enough, since only the renderer string is read.
            val surface = EGL14.eglCreatePbufferSurface(display, configs[0], intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
            val context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
            if (!EGL14.eglMakeCurrent(display, surface, surface, context)) return null
            // glGetString needs a current context, which is why the surface and context are made
            // first.
            val renderer = GLES20.glGetString(GLES20.GL_RENDERER)
            // Unbinds before destroying, so the context is no longer current when it is deleted.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            EGL14.eglDestroyContext(display, context)
            EGL14.eglDestroySurface(display, surface)
            return renderer
        } finally {
            // Runs on every exit, including the early null returns.
            EGL14.eglTerminate(display)
        }
    }

    /**
     * The driver library the core loads for choice [id]; "" is the system's. "auto" takes Turnip where it is
     * installed and supports this GPU; a device that takes no custom driver always gets the system's.
     */
    fun driverLibrary(id: String): String {
        // Devices without custom driver support always load the system driver.
        if (!takesCustomDriver()) return ""
        // "auto" maps to Turnip only where this GPU supports it; otherwise the id is looked up as
        // given. An id with no installed driver falls back to "".
        val driver = GpuDriverManager.findDriver(this, if (id == "auto" && takesTurnip()) "turnip-26.2.7" else id) ?: return ""
        // The path joins the driver's folder and its library file name.
        return File(driver.dir, driver.library).path
    }

    // ===== 按键 =====

    private val hotkeyLabels = mapOf("menu" to "菜单", "quick_save" to "快速存档", "quick_load" to "快速读档", "fast_forward" to "快进")
    /**
     * Set by the first press of the hotkey reset row.
     */
    private var hotkeyResetArmed = false

    fun controlsPage() {
        setPageTitle(TextConverter.convert("按键"))
        // Toggles between single-key hotkeys and Select plus a key.
        addRow(
            TextConverter.convert("快捷键"), TextConverter.convert(if (soloMode) "单键" else "Select + 键"),
            IndexNotifier(if (soloMode) DisableStateAction(this) else EnableStateAction(this))
        )
        // One row per hotkey. While a hotkey waits for a key press its row prompts for one;
        // otherwise it names the bound key.
        hotkeyDefinitions().forEach { (id, _) ->
            addRow(
                TextConverter.convert(hotkeyLabels[id] ?: id),
                if (pendingAction() == id) TextConverter.convert("按下要用的键") else keyName(hotkeyKeyCode(id)),
                click = ApplyStoredValueAction(this, id)
            )
        }
        addRow(TextConverter.convert("触屏菜单键"), onOff(isMenuButtonShown()), ToggleOptionAction(this))
        addRow(TextConverter.convert("菜单按键音"), onOff(isSoundEnabled()), ToggleSettingAction(this))
        val directions = listOf("上", "下", "左", "右")
        (0..3).forEach { group ->
            // Group i is the d-pad direction with id 4 + i; its diamond lights the direction it sends.
            val sent = groupSetting(group)
            // Codes 4 to 7 show as up, down, left, right, and any other code shows as a number.
            // The diamond index maps 4 to 0, 5 to 2, 6 to 3 and 7 to 1, and anything else to -1.
            // The diamond is inserted at position 1 of the row, 20 dp square.
            addRow(TextConverter.convert("方向键" + directions[group]), TextConverter.convert(directions.getOrElse(sent - 4) { "$sent" }),
                RotateSelectionAction((4..7).toList(), sent, this, group))
                .addView(CircleSelectorView(this, listOf(0, 2, 3, 1).getOrElse(sent - 4) { -1 }, 0xFFFF7A5C.toInt()), 1, LinearLayout.LayoutParams(dpToPx(20), dpToPx(20)))
        }
        addRow(TextConverter.convert("方向键恢复默认"), click = ResetDefaultsAction(this))
        // The first press only arms the reset; the second one resets.
        val armed = hotkeyResetArmed
        // The flag flips on every press, so a third press arms the reset again. The menu is
        // rebuilt only by the arming press.
        addRow(TextConverter.convert("快捷键恢复默认"), if (armed) TextConverter.convert("再按一次恢复默认") else null, click = {
            hotkeyResetArmed = !armed
            ResetHotkeysAction(armed, this).invoke()
            if (!armed) refreshMenu()
        })
    }

    // ===== 连发 =====

    private val turboButtons = listOf("A" to 8, "B" to 0, "X" to 9, "Y" to 1, "L" to 10, "R" to 11)

    fun turboPage() {
        setPageTitle(TextConverter.convert("连发与快进"))
        // Fast forward's row hands the same current state to its step and click handlers.
        addRow(TextConverter.convert("快进"), onOff(fastForward), StepChangeListener(fastForward, this, fastForward),
            ToggleFastForwardAction(this, fastForward))
        // Each button's turbo flag is one bit of turboMask, e.g. A is bit 8 (mask 256) and R is
        // bit 11 (mask 2048).
        turboButtons.forEach { (name, bit) ->
            addRow(name + TextConverter.convert(" 连发"), onOff(turboMask() and (1 shl bit) != 0), ToggleBitHandler(this, bit))
        }
    }

    // ===== 更多 =====

    private var boxEditor: BoxEditorView? = null

    fun morePage() {
        setPageTitle(TextConverter.convert("更多"))
        val volumes = listOf(0, 25, 50, 75, 100)
        // A volume not in the list starts the stepper at index 0, which is 0%.
        addRow(TextConverter.convert("音量"), "$volumePercent%",
            VolumeSelectListener(this, volumes, volumes.indexOf(volumePercent).coerceAtLeast(0)))
        addRow(TextConverter.convert("画面高度"), "$pictureHeight%", StepAdjustListener(this))
        val scales = wholeScales()
        // windowScale is clamped into the list, and scale 0 shows as the largest that fits.
        addRow(TextConverter.convert("整数倍数"),
            scales[windowScale.coerceIn(0, scales.lastIndex)].let { if (it == 0) TextConverter.convert("最大") else "${it}x" },
            IndexSelectListener(this))
        addRow(TextConverter.convert("屏幕方向"),
            TextConverter.convert(listOf("跟随重力", "横屏", "竖屏")[orientationChoice]), ModeSelectListener(this))
        val backdrops = listOf("渐变边框", "平台底色", "纯黑").map { TextConverter.convert(it) }
        addRow(TextConverter.convert("背景"), backdrops[backdropChoice.coerceIn(0, backdrops.lastIndex)], StringPickListener(this, backdrops))
        addRow(TextConverter.convert("菜单不透明度"), "$menuOpacity%", LevelAdjustListener(this))
        addRow(TextConverter.convert("夜间模式"), onOff(isNightMode), NightToggleListener(this))
        addRow(TextConverter.convert("菜单在左边"), onOff(isMenuLeft), ToggleFlagStepListener(this))
        addRow(TextConverter.convert("上下屏互换"), onOff(isSwapped), SwapBroadcastListener(this))
        val display = windowManager.defaultDisplay
        // Whether this display shows the picture is stored per display and defaults to shown.
        val shown = prefs.getBoolean(shownKey(display), true)
        addRow(TextConverter.convert("这块屏显示画面"), onOff(shown), click = SwapPrefAction(this, display, shown))
        addRow(TextConverter.convert("调整两块屏的位置"), click = { openBoxEditor() })
        addRow(TextConverter.convert("两块屏回到默认位置"), click = ResetPositionAction(this))
        val displays = (getSystemService(DISPLAY_SERVICE) as DisplayManager).displays
        // Moving to the other screen is offered only when more than one display is attached.
        if (displays.size > 1) addRow(TextConverter.convert("换到另一块屏"), click = { moveToOtherScreen() })
        addRow(TextConverter.convert("帧数归零"), click = ResetFramesAction(this))
        addRow(TextConverter.convert("重新读取内核"), click = RefreshHandler(this))
        addRow(TextConverter.convert("恢复默认"), click = ResetViewAction(this))
    }

    /** Drags the two screens' boxes; the core follows every move and the boxes are kept for this ROM. */
    private fun openBoxEditor() {
        // The menu is hidden first; while boxEditor is set, dispatchKeyEvent sends keys to the
        // editor.
        hideMenu()
        // The editor gets a copy of the core's screen boxes as its starting state.
        val start = NativeCore.screens.copyOf()
        val editor = BoxEditorView(this, start, TextConverter.convert("上屏") to TextConverter.convert("下屏"), MatrixApplier)
        boxEditor = editor
        root.addView(editor, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        showNotice(TextConverter.convert("拖动画面调整位置，按返回键完成"))
    }

    private fun closeBoxEditor() {
        val editor = boxEditor ?: return
        // The editor works in the core's order; with the screens swapped the saved order is the other one.
        val boxes = if (isSwapped) editor.boxes.copyOfRange(4, 8) + editor.boxes.copyOfRange(0, 4) else editor.boxes
        // Saved as comma-separated floats under screensKey.
        prefs.edit().putString(screensKey, boxes.joinToString(",")).apply()
        root.removeView(editor)
        // Cleared so that key events return to the activity's normal handling.
        boxEditor = null
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // With no editor open, the normal key path runs.
        val editor = boxEditor ?: return super.dispatchKeyEvent(event)
        // Only key-down events act, and every event is consumed while the editor is open, so the
        // game receives none.
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Back or B closes the editor and saves the boxes; any other key goes to the editor.
            if (event.keyCode == KeyEvent.KEYCODE_BACK || event.keyCode == KeyEvent.KEYCODE_BUTTON_B) closeBoxEditor()
            else editor.handleKey(event.keyCode)
        }
        return true
    }

    // ===== 换盘 =====

    var pendingDisc = -1

    fun discsPage() {
        setPageTitle(TextConverter.convert("换盘"))
        // Reads the launcher's disc list; when none is given the page stays empty.
        val discs = intent.getStringArrayExtra("discs") ?: emptyArray()
        val name = fileNameOf<String> { it }
        discs.forEachIndexed { i, path ->
            val value = when {
                // On a disc that is both selected and in use, the selected mark wins.
                pendingDisc == i -> TextConverter.convert("选中")
                NativeCore.disc == path -> TextConverter.convert("使用中")
                else -> null
            }
            addRow(name(path).toString(), value, click = {
                pendingDisc = i
                refreshMenu()
            })
        }
        // The confirm rows appear only for a valid selection. A failed insert keeps the selection
        // so it can be tried again, while success clears it and closes the menu.
        if (pendingDisc in discs.indices) {
            addRow(TextConverter.convert("换上这张盘"), click = {
                val path = discs[pendingDisc]
                if (NativeCore.insertDisc(path)) {
                    pendingDisc = -1
                    showNotice(TextConverter.convert("已换上") + "「" + name(path) + "」")
                    hideMenu()
                } else {
                    showNotice(TextConverter.convert("换盘失败"))
                }
            })
            addRow(TextConverter.convert("不换了"), click = discsResetAction())
        }
    }

    // ===== 缺 BIOS =====

    fun biosPage() {
        setPageTitle(TextConverter.convert("打不开这个游戏"))
        addNote(getMessage().text.toString())
        // The file picker is offered only when the BIOS verdict lists needed files. Several files
        // can be picked at once, and they come back under REQUEST_BIOS.
        if (biosVerdict?.needs?.isNotEmpty() == true) {
            addRow(TextConverter.convert("选文件放进去"), click = {
                val pick = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                runCatching { startActivityForResult(pick, REQUEST_BIOS) }
                    .onFailure { showNotice(TextConverter.convert("这台设备打不开文件选择")) }
            })
        }
        addRow(TextConverter.convert("退出"), click = exitAction())
    }

    // ===== 主菜单 =====

    fun mainPage() {
        // Falls back to the save base name when the title is missing or empty.
        setPageTitle(intent.getStringExtra("title")?.takeIf { it.isNotEmpty() } ?: saveBase.name)
        // Museum mode drops the save row and the no-save exit, and its exit row does not mention
        // saving.
        val museum = intent.getBooleanExtra("museum", false)
        addRow(TextConverter.convert("继续游戏"), click = { hideMenu() })
        if (!museum) addRow(TextConverter.convert("存档"), click = { openPage(savePage) })
        addRow(TextConverter.convert("读档"), click = { openPage(loadPage) })
        addRow(TextConverter.convert("重新开始"), click = ClearStateHandler(this))
        addRow(TextConverter.convert("金手指"), click = { openPage(CheatsPageRef(this)) })
        addRow(TextConverter.convert("内核设置"), click = optionsAction())
        addRow(TextConverter.convert("画面"), click = { runLoading(PagesSupplier(this), PagesLoadedHandler(this)) })
        addRow(TextConverter.convert("遮罩"), click = MaskPageOpener(this))
        addRow(TextConverter.convert("GPU 驱动"), click = GpuDriverPageOpener(this))
        addRow(TextConverter.convert("按键"), click = { openPage(ControlsPageRef(this)) })
        addRow(TextConverter.convert("连发与快进"), click = TurboAction(this))
        addRow(TextConverter.convert("更多"), click = { openPage(MorePageRef(this)) })
        // Changing discs is offered only for games with more than one disc.
        if ((intent.getStringArrayExtra("discs")?.size ?: 0) > 1) addRow(TextConverter.convert("换盘"), click = discsAction())
        addRow(TextConverter.convert("攻略"), click = guideAction())
        addRow(TextConverter.convert(if (museum) "退出" else "存档并退出"), click = StopEmulationAction(this))
        if (!museum) addRow(TextConverter.convert("不存档退出"), click = exitAction())
    }

    /**
     * Both slot pages use MenuBuilder, true for saving and false for loading. The load page adds a
     * restart row after the slots.
     */
    private val savePage: () -> Unit = {
        setPageTitle(TextConverter.convert("存档"))
        MenuBuilder(true, this).invoke()
    }

    private val loadPage: () -> Unit = {
        setPageTitle(TextConverter.convert("读档"))
        MenuBuilder(false, this).invoke()
        addRow(TextConverter.convert("重新开始"), click = ClearStateHandler(this))
    }

    // ===== 类型 =====

    /** A core option: its key, label, values as (value, label), the value set, the default and its category. */
    data class CheatCode(
        val key: String,
        val label: String,
        val values: List<Pair<String, String>>,
        val value: String,
        val default: String,
        val category: String,
    )

    /** A mask pack with the params it is shown with. */
    data class PackSelection(val pack: MaskPackManager.MaskPack, val params: MaskPackManager.Params)

    /** A preset of core options; [isFree] runs the core in its free mode. */
    class Callback(val name: String, val options: Map<String, String>, val isFree: Boolean)

    /** A picture that grows from a start rect to the whole view, then fades out. */
    class CoverPreviewView(context: Context) : View(context) {
        private var bitmap: Bitmap? = null
        private val start = RectF()
        private val frame = RectF()
        /**
         * Starts at 1, so drawing before play fills the whole view.
         */
        private var progress = 1f
        private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

        fun setBitmap(bmp: Bitmap) {
            bitmap = bmp
            invalidate()
        }

        fun setStartRect(rect: RectF) {
            start.set(rect)
        }

        /**
         * Grows over 250 ms, then fades out over 200 ms and becomes GONE.
         */
        fun play() {
            visibility = VISIBLE
            // Alpha is reset because the previous run left it at 0.
            alpha = 1f
            ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 250
                addUpdateListener {
                    progress = it.animatedValue as Float
                    invalidate()
                }
                addListener(AnimationEndListener {
                    animate().alpha(0f).setDuration(200).setListener(AnimationEndListener { visibility = GONE })
                })
                start()
            }
        }

        override fun onDraw(canvas: Canvas) {
            // Nothing is drawn until a bitmap is set.
            val bmp = bitmap ?: return
            // Each edge is interpolated: left and top move toward 0, right and bottom toward the
            // view's width and height. Progress 0 gives the start rect and 1 the whole view; with
            // start.left 100, progress 0.5 gives left 50.
            frame.set(
                start.left * (1 - progress),
                start.top * (1 - progress),
                start.right + (width - start.right) * progress,
                start.bottom + (height - start.bottom) * progress,
            )
            canvas.drawBitmap(bmp, null, frame, paint)
        }
    }

    companion object {
        /** The intent that starts a game; the launcher adds the rest of the extras. */
        fun intent(
            context: Context,
            core: String,
            rom: String,
            title: String,
            platform: String,
            platformCode: String,
            saves: String,
            system: String,
        ): Intent = Intent(context, PlayerActivity::class.java)
            .putExtra("core", core)
            .putExtra("rom", rom)
            .putExtra("title", title)
            .putExtra("platform", platform)
            .putExtra("platformCode", platformCode)
            .putExtra("saves", saves)
            .putExtra("system", system)

        // The bridge to the emulator core.

        fun setOption(key: String, value: String) = NativeCore.setOption(key, value)

        /** Motion readings for the core: acceleration in g, then gyroscope rates. */
        fun applyMotion(values: FloatArray) {
            // Copies as many values as both arrays hold. Extra readings are dropped, and a short
            // array leaves the remaining core values unchanged.
            values.copyInto(NativeCore.motion, 0, 0, minOf(values.size, NativeCore.motion.size))
        }

        /** The two screens' boxes, normalised [x, y, w, h] each. */
        fun applyScreenBoxes(boxes: FloatArray) {
            // Same length rule as applyMotion: at most as many floats as NativeCore.screens holds
            // are copied.
            boxes.copyInto(NativeCore.screens, 0, 0, minOf(boxes.size, NativeCore.screens.size))
        }

        /** The motion sensors the core asks for: bit 1 accelerometer, bit 2 gyroscope. */
        fun motionSensors(): Int = NativeCore.sensors

        fun lastStateError(): String = NativeCore.lastError

        fun setVolume(volume: Float) {
            NativeCore.volume = volume
        }

        /** Turns core flag [flag] on or off; true when the core has it on afterwards. */
        fun setCoreFlag(on: Boolean, flag: Int): Boolean = NativeCore.setFlag(flag, on)

        fun releaseCore() = NativeCore.unload()

        /** Hotkeys: id and the key bound to it by default. */
        fun hotkeyDefinitions(): List<Pair<String, Int>> = listOf(
            "menu" to KeyEvent.KEYCODE_BUTTON_X,
            "quick_save" to KeyEvent.KEYCODE_BUTTON_R1,
            "quick_load" to KeyEvent.KEYCODE_BUTTON_L1,
            "fast_forward" to KeyEvent.KEYCODE_BUTTON_R2,
        )

        /** Whole-number scales; 0 is the largest that fits. */
        fun wholeScales(): List<Int> = listOf(0, 1, 2, 3, 4)
    }

}
