// Stands in for the player's native library, which loads a libretro core and runs a ROM with it: no emulation here.
package core

import android.graphics.Bitmap
import android.graphics.Color
import org.json.JSONObject
import java.io.File

/**
 * One core session per process, as the native library has.
 *
 * A core is described by the JSON file the `core` extra names:
 * `{"name": "...", "options": [{"key", "label", "values": [v | [v, label]], "default", "category"}],
 *   "presets": [{"name", "options": {k: v}, "free"}], "bios": ["sub/file.bin"] (under the `system` extra's
 *   folder; the player tells a missing one only when that folder is named `bios`, as `/tmp/play/bios`),
 *   "extensions": ["gba"], "savestates": true, "sensors": 0, "flags": 0, "width": 240, "height": 160}`.
 * A save state is a text file: a `state` line, then `core=`, `frame=` and `memory=` (hex) lines.
 */
object NativeCore {

    class Option(val key: String, val label: String, val values: List<Pair<String, String>>, val default: String, val category: String)

    class Preset(val name: String, val options: Map<String, String>, val free: Boolean)

    var name = ""
        private set
    var options: List<Option> = emptyList()
        private set
    var presets: List<Preset> = emptyList()
        private set
    /** Motion sensors the core asks for: bit 1 accelerometer, bit 2 gyroscope. */
    var sensors = 0
        private set
    var width = 240
        private set
    var height = 160
        private set
    var running = false
        private set
    var lastError = ""
        private set
    var frame = 0L
        private set
    var volume = 1f
    var fastForward = false
    var turbo = 0
    var disc: String? = null
        private set
    /** File names the core opens, as "gba" for `.gba`. */
    var extensions: List<String> = emptyList()
        private set
    /** The Vulkan driver library the core renders with, loaded through the hook libraries; "" is the system's. */
    var gpuDriver = ""
    var shaderPreset = ""
    /** Video follows the audio clock. */
    var audioSync = true

    val values = LinkedHashMap<String, String>()
    val motion = FloatArray(6)
    val screens = FloatArray(8)
    /** The d-pad's directions up, down, left, right (ids 4..7): the id each one sends. */
    val inputGroups = IntArray(4) { 4 + it }
    /** A few bytes of work memory, seeded from the ROM; cheat codes "AA:VV" (hex) write into it. */
    val memory = ByteArray(32)

    private val log = StringBuilder()
    private var supportsStates = true
    private var flagsSupported = 0
    private var flags = 0
    private var cheats: List<String> = emptyList()
    private var buttons = 0
    private var rom = ByteArray(0)

    @Synchronized
    fun log(): String = log.toString()

    /** Reads the core's description; false (with a log line) when the file is no core. */
    @Synchronized
    fun loadCore(file: File): Boolean {
        unload()
        log.setLength(0)
        return readInfo(file)
    }

    /** Reads what the core declares again; values already set stay. */
    @Synchronized
    fun readInfo(file: File): Boolean {
        val json = runCatching { JSONObject(file.readText()) }.getOrElse {
            log.append("[libretro ERROR] failed to load core ${file.path}: $it\n")
            return false
        }
        name = json.optString("name", file.nameWithoutExtension)
        options = json.optJSONArray("options")?.let { a ->
            (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                val vs = o.optJSONArray("values")
                val pairs = (0 until (vs?.length() ?: 0)).map { j ->
                    val v = vs!!.get(j)
                    if (v is org.json.JSONArray) v.getString(0) to v.optString(1, v.getString(0))
                    else v.toString() to v.toString()
                }
                Option(o.getString("key"), o.optString("label", o.getString("key")), pairs,
                    o.optString("default", pairs.firstOrNull()?.first ?: ""), o.optString("category"))
            }
        } ?: emptyList()
        presets = json.optJSONArray("presets")?.let { a ->
            (0 until a.length()).map { i ->
                val p = a.getJSONObject(i)
                val o = p.optJSONObject("options") ?: JSONObject()
                Preset(p.optString("name"), o.keys().asSequence().associateWith { o.getString(it) }, p.optBoolean("free"))
            }
        } ?: emptyList()
        supportsStates = json.optBoolean("savestates", true)
        sensors = json.optInt("sensors", 0)
        flagsSupported = json.optInt("flags", 0)
        width = json.optInt("width", 240)
        height = json.optInt("height", 160)
        extensions = json.optJSONArray("extensions")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
        bios = json.optJSONArray("bios")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
        options.forEach { values.putIfAbsent(it.key, it.default) }
        log.append("[libretro INFO] core $name loaded from ${file.path}\n")
        return true
    }

    private var bios: List<String> = emptyList()

    /**
     * Runs [rom]; fails, saying so in the log as cores do, when a BIOS file is missing from [system]:
     * a core stops at the first file it cannot open, so only that one is named.
     */
    @Synchronized
    fun loadGame(rom: File, system: File): Boolean {
        bios.map { File(system, it) }.firstOrNull { !it.isFile }?.let {
            log.append("[libretro ERROR] ${it.path} NOT FOUND\n")
            log.append("[libretro ERROR] failed to load game ${rom.name}\n")
            return false
        }
        this.rom = runCatching { rom.readBytes() }.getOrElse {
            log.append("[libretro ERROR] cannot open ${rom.path}\n")
            return false
        }
        for (i in memory.indices) memory[i] = if (this.rom.isEmpty()) 0 else this.rom[i % this.rom.size]
        frame = 0
        running = true
        disc = rom.path
        log.append("[libretro INFO] game ${rom.name} loaded\n")
        return true
    }

    @Synchronized
    fun runFrame() {
        if (!running) return
        frame += if (fastForward) 2 else 1
        // The first byte counts seconds, as a game's timer would; cheats are applied after.
        if (frame % 60 == 0L) memory[0] = (memory[0] + 1).toByte()
        cheats.forEach { code ->
            val parts = code.split(':')
            val addr = parts.getOrNull(0)?.toIntOrNull(16) ?: return@forEach
            val v = parts.getOrNull(1)?.toIntOrNull(16) ?: return@forEach
            if (addr in memory.indices) memory[addr] = v.toByte()
        }
    }

    /** The picture: one colour from the ROM bytes, the frame count and the pressed buttons. */
    @Synchronized
    fun render(target: Bitmap) {
        val seed = if (rom.isEmpty()) 0 else rom[(frame % rom.size).toInt()].toInt() and 0xFF
        val pressed = buttons xor (if ((frame / 4) % 2 == 0L) turbo else 0)
        target.eraseColor(Color.rgb(seed, (frame % 256).toInt(), (memory[0].toInt() and 0xFF) xor (pressed and 0xFF)))
    }

    @Synchronized
    fun saveState(file: File): Boolean {
        if (!running) return fail("game is not running")
        if (!supportsStates) return fail("core does not support save states")
        return runCatching {
            file.parentFile?.mkdirs()
            file.writeText(buildString {
                append("state\ncore=$name\nframe=$frame\nmemory=")
                memory.forEach { append("%02x".format(it.toInt() and 0xFF)) }
                append('\n')
            })
            true
        }.getOrElse { fail("cannot write ${file.path}: $it") }
    }

    @Synchronized
    fun loadState(file: File): Boolean {
        if (!running) return fail("game is not running")
        if (!supportsStates) return fail("core does not support save states")
        val lines = runCatching { file.readLines() }.getOrElse { return fail("cannot read ${file.path}") }
        if (lines.firstOrNull() != "state") return fail("not a save state")
        val fields = lines.drop(1).associate { it.substringBefore('=') to it.substringAfter('=') }
        val owner = fields["core"] ?: ""
        if (owner != name) return fail("$OTHER_CORE $owner")
        val hex = fields["memory"] ?: ""
        if (hex.length < memory.size * 2) return fail("not a save state")
        frame = fields["frame"]?.toLongOrNull() ?: return fail("not a save state")
        for (i in memory.indices) memory[i] = hex.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        lastError = ""
        return true
    }

    private fun fail(error: String): Boolean {
        lastError = error
        log.append("[libretro WARN] $error\n")
        return false
    }

    @Synchronized
    fun reset() {
        if (!running) return
        frame = 0
        for (i in memory.indices) memory[i] = if (rom.isEmpty()) 0 else rom[i % rom.size]
    }

    @Synchronized
    fun setOption(key: String, value: String) {
        values[key] = value
    }

    @Synchronized
    fun setCheats(codes: List<String>) {
        cheats = codes
    }

    /** Sets or clears [flag]; true when the flag is now set, which needs the core to support it. */
    @Synchronized
    fun setFlag(flag: Int, on: Boolean): Boolean {
        flags = if (on && flagsSupported and flag != 0) flags or flag else flags and flag.inv()
        return flags and flag != 0
    }

    @Synchronized
    fun setButton(bit: Int, down: Boolean) {
        val id = if (bit in 4..7) inputGroups[bit - 4] else bit
        buttons = if (down) buttons or (1 shl id) else buttons and (1 shl id).inv()
    }

    @Synchronized
    fun insertDisc(path: String): Boolean {
        if (!running || !File(path).isFile) return fail("cannot insert $path")
        disc = path
        return true
    }

    @Synchronized
    fun unload() {
        running = false
        name = ""
        values.clear()
        cheats = emptyList()
        buttons = 0
        disc = null
        rom = ByteArray(0)
    }

    /** Start of [lastError] when a state was written by another core. */
    const val OTHER_CORE = "state was saved by core"
}
