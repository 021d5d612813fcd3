/*
 * Mask packs are folders holding a mask.json. This code builds the built-in packs from presets and
 * Android assets, scans a packs directory (expanding loose .ydmask/.zip archives first), and
 * parses each folder into a MaskPack of kind preset, image, panel or backdrop. importImage,
 * createPreset and importZip each write a new uniquely named folder and then return the result of
 * loadPack on it, so imported packs go through the same parsing as scanned ones. assetManager must
 * be set before builtinPacks is first read, since that lazy list is computed once. File references
 * go through findPackRoot and resolveInside, which only accept paths inside the pack folder.
 */
package app.bios

import android.graphics.BitmapFactory
import android.graphics.RectF
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.InputStream

/**
 * 管理遮罩包：扫描、导入、解析 mask.json。
 * 只读写本地文件，不联网。
 */
object MaskPackManager {

    /**
     * label is the string stored under "draw" in mask.json; fromLabel returns null for an unknown
     * label, and loadPack then rejects the preset.
     */
    enum class DrawStyle(val label: String) {
        OFF("off"), AMBIENT("ambient"), GLASS("glass"), SHELL("shell"),
        MINIMAL("minimal"), NEON("neon"), AURORA("aurora");
        /** 灯光变体编号：NEON=1，AURORA=2，其余 0。 */
        val variant: Int
            get() = when (this) {
                NEON -> 1
                AURORA -> 2
                else -> 0
            }
        val isLayered: Boolean get() = this == GLASS || this == SHELL || this == MINIMAL
        companion object { fun fromLabel(s: String) = values().firstOrNull { it.label == s } }
    }

    /**
     * The defaults equal the fallbacks used by parse, so a missing params object and an empty one
     * produce equal Params.
     */
    data class Params(
        val tint: Int? = null,
        val glass: Boolean = true,
        val print: Boolean = true,
        val dim: Int = 0,
        val room: Boolean = false,
        val motion: Boolean = true
    ) {
        fun toJson() = JSONObject().apply {
            // formatHexColor keeps only RGB, so a tint round-trips as opaque: 0x80112233 is
            // written as "#112233" and parses back as 0xFF112233.
            tint?.let { put("tint", formatHexColor(it)) }
            put("glass", glass); put("print", print); put("dim", dim)
            put("room", room); put("motion", motion)
        }
        companion object {
            /**
             * An empty or unparsable tint becomes null, and dim is clamped to 0..2, so 5 reads as
             * 2 and -1 as 0.
             */
            fun parse(o: JSONObject?): Params {
                if (o == null) return Params()
                return Params(
                    tint = o.optString("tint").ifEmpty { null }?.let { parseColor(it) },
                    glass = o.optBoolean("glass", true),
                    print = o.optBoolean("print", true),
                    dim = o.optInt("dim", 0).coerceIn(0, 2),
                    room = o.optBoolean("room", false),
                    motion = o.optBoolean("motion", true))
            }
        }
    }

    /**
     * screen is a fractional rectangle from parseRect, or null when absent or rejected.
     */
    data class Layout(val key: String, val base: File, val glass: File?, val screen: RectF?) {
        /** 版式比例：key 形如 "16x9"、"18:9" 时直接解析，否则解码底图宽高比。 */
        val aspectRatio: Float by lazy {
            // "16x9" gives 16/9 ≈ 1.78 and "18:9" gives 2.0; keys such as "dual-lower" or "4x3x2"
            // do not split into two numbers and fall back to the image.
            val parts = key.split('x', 'X', ':')
            val declared = if (parts.size == 2) {
                val a = parts[0].toFloatOrNull(); val b = parts[1].toFloatOrNull()
                if (a != null && b != null && b > 0f) a / b else null
            } else null
            declared ?: run {
                // Only the bounds are decoded; if no positive height comes back, the ratio
                // defaults to 16:9. Being lazy, this runs at most once per Layout.
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(base.path, opts)
                if (opts.outHeight > 0) opts.outWidth.toFloat() / opts.outHeight else 16f / 9f
            }
        }
    }

    class MaskPack(
        val id: String,
        val name: String,
        val kind: String,
        val dir: File?,
        val platforms: List<String> = emptyList(),
        val draw: DrawStyle = DrawStyle.OFF,
        val params: Params = Params(),
        val layouts: List<Layout> = emptyList(),
        val author: String = "",
        val isBuiltin: Boolean = false,
        val json: JSONObject? = null,
        /** 内置包的 assets 文件夹（masks/<文件夹>）；null 表示外置包，从 dir 读 */
        val assetFolder: String? = null
    ) {
        val isImageKind: Boolean get() = kind == "image"
        val isPanelOrBackdrop: Boolean get() = kind == "panel" || kind == "backdrop"
        /**
         * Only packs carrying a json object can report sponsors; others always return false.
         */
        val hasSponsors: Boolean get() = json?.optBoolean("sponsors", false) == true
        /** 读取包内文件（如面板的 left、image）。 */
        fun openAsset(name: String): InputStream? {
            if (name.isEmpty()) return null
            // A built-in pack reads only from assets and never falls through to dir; a null
            // assetManager or a failed open yields null.
            assetFolder?.let { return runCatching { assetManager?.open("$it/$name") }.getOrNull() }
            dir?.let { root ->
                val r = findPackRoot(root) ?: return null
                val f = resolveInside(r, name)?.takeIf { it.isFile } ?: return null
                return f.inputStream()
            }
            return null
        }
        /** key 为 dual-lower 的双屏合成版式。 */
        val dualLowerLayout: Layout? get() = layouts.firstOrNull { it.key == "dual-lower" }
        /**
         * Image packs match every platform; an empty list also means all platforms; names compare
         * case-insensitively.
         */
        fun supportsPlatform(platform: String): Boolean =
            isImageKind || platforms.isEmpty() || platforms.any { it.equals(platform, true) }
        fun pickLayout(viewW: Int, viewH: Int): Layout? {
            if (layouts.isEmpty()) return null
            // A zero or negative view height falls back to a 16:9 target.
            val target = if (viewH > 0) viewW.toFloat() / viewH else 16f / 9f
            // 不选 dual-lower 双屏合成版式，除非只剩它
            val pool = layouts.filterNot { it.key == "dual-lower" }.ifEmpty { layouts }
            // For layouts 16x9 (1.78) and 4x3 (1.33) and a 2400x1080 view (2.22), 16x9 wins; on
            // ties minByOrNull keeps the earlier layout.
            return pool.minByOrNull { kotlin.math.abs(it.aspectRatio - target) }
        }
    }

    /** Android assets 根，内置 masks/ 文件夹靠它读 */
    var assetManager: android.content.res.AssetManager? = null

    /** 机身色预设（名称 to 颜色，null 为原机色）。 */
    val tintPresets: List<Pair<String, Int?>> = listOf(
        "原机色" to null,
        "海军蓝" to -14796193,
        "珊瑚红" to -4962246,
        "薄荷绿" to -13664917,
        "透明紫" to -10794102,
        "琥珀" to -4031948,
        "米白" to -2501949,
        "曜石黑" to -14935009
    )

    /** assets/masks/ 下的内置皮肤（assets/masks/index.json 列文件夹名），只保留 panel/backdrop。 */
    private val builtinPacks by lazy {
        // If assetManager is still null here, the empty list is cached for the life of the object.
        val assets = assetManager ?: return@lazy emptyList()
        runCatching {
            // A failure reading index.json empties the whole list, while a failing mask.json only
            // skips its own folder.
            val ids = JSONArray(assets.open("masks/index.json").bufferedReader().use { it.readText() })
            (0 until ids.length()).mapNotNull { i ->
                val folder = ids.optString(i)
                val meta = runCatching {
                    JSONObject(assets.open("masks/$folder/mask.json").bufferedReader().use { it.readText() })
                }.getOrNull() ?: return@mapNotNull null
                // Entries of any other kind are dropped by the filter.
                MaskPack(id = "builtin.$folder", name = meta.optString("name", folder),
                    kind = meta.optString("kind"), dir = null, json = meta,
                    isBuiltin = true, assetFolder = "masks/$folder").takeIf { it.isPanelOrBackdrop }
            }
        }.getOrDefault(emptyList())
    }

    /** 内置的参数化预设。 */
    private val presetPacks: List<MaskPack> = listOf(
        MaskPack("builtin.off", "关", "preset", null, draw = DrawStyle.OFF, isBuiltin = true),
        MaskPack("builtin.ambient", "氛围光", "preset", null, draw = DrawStyle.AMBIENT, isBuiltin = true),
        MaskPack("builtin.glass", "镜面", "preset", null, draw = DrawStyle.GLASS, isBuiltin = true),
        MaskPack("builtin.shell", "彩壳", "preset", null, draw = DrawStyle.SHELL, isBuiltin = true),
        MaskPack("builtin.minimal", "极简", "preset", null, draw = DrawStyle.MINIMAL, isBuiltin = true)
    )

    /** 预设 + assets 内置皮肤。 */
    val bootPacks: List<MaskPack> get() = presetPacks + builtinPacks

    /** 把 packs 目录下所有遮罩包读出来（dir 是 packs 目录本身）。 */
    fun scanPacks(dir: File): List<MaskPack> {
        // 松散的 .ydmask / .zip 当场展开成文件夹，展开成功就删掉压缩包，失败则清掉展开的目录
        dir.listFiles()
            ?.filter {
                // Only plain files are taken, with the extension compared case-insensitively.
                it.isFile && (it.extension.equals("ydmask", true) || it.extension.equals("zip", true))
            }
            ?.forEach { archive ->
                val target = uniqueFileIn(dir, archive.nameWithoutExtension)
                // Any exception, including the size-cap error from unzipTo, counts as failure.
                val ok = runCatching { archive.inputStream().use { unzipTo(it, target) } }.getOrDefault(false)
                // The archive is removed only when extraction wrote a file and produced a findable
                // mask.json; otherwise the extracted folder goes and the archive stays, so the
                // next scan tries it again.
                if (ok && findPackRoot(target) != null) archive.delete() else target.deleteRecursively()
            }
        // The directory is listed again so folders just extracted are included; folders that
        // loadPack rejects are skipped, and the result is sorted by lowercased name.
        return (dir.listFiles() ?: emptyArray()).toList().filter { it.isDirectory }
            .mapNotNull { packDir -> loadPack(packDir) }
            .sortedBy { it.name.lowercase() }
    }

    fun loadPack(dir: File): MaskPack? {
        val root = findPackRoot(dir) ?: return null
        val json = runCatching { JSONObject(File(root, "mask.json").readText()) }.getOrNull() ?: return null
        // Without an explicit kind, a layouts key implies "image", otherwise "preset".
        val kind = json.optString("kind", if (json.has("layouts")) "image" else "preset")
        val platforms = json.optJSONArray("platforms")?.let { a -> (0 until a.length()).map { a.optString(it) } }
            ?.filter { it.isNotEmpty() } ?: emptyList()
        // The fallback id and name use the scanned folder's name, even when mask.json sits in a
        // subfolder.
        val id = json.optString("id").ifEmpty { "local.${dir.name}" }
        val name = json.optString("name").ifEmpty { dir.name }
        val author = json.optString("author")

        return when (kind) {
            "preset" -> {
                val draw = DrawStyle.fromLabel(json.optString("draw")) ?: return null
                MaskPack(id, name, kind, dir, platforms, draw, Params.parse(json.optJSONObject("params")), author = author)
            }
            "image" -> {
                val layoutsJson = json.optJSONObject("layouts") ?: return null
                // Each layout needs a base file inside the root; glass is optional. Broken entries
                // are dropped, and the pack is rejected when none remain.
                val layouts = layoutsJson.keys().asSequence().mapNotNull { key ->
                    val l = layoutsJson.optJSONObject(key) ?: return@mapNotNull null
                    val baseName = l.optString("base").ifEmpty { null } ?: return@mapNotNull null
                    val baseFile = resolveInside(root, baseName)?.takeIf { it.isFile } ?: return@mapNotNull null
                    val glassFile = l.optString("glass").ifEmpty { null }
                        ?.let { resolveInside(root, it) }?.takeIf { it.isFile }
                    Layout(key, baseFile, glassFile, parseRect(l.optJSONArray("screen")))
                }.toList()
                if (layouts.isEmpty()) null
                else MaskPack(id, name, kind, dir, platforms, layouts = layouts, author = author)
            }
            "panel", "backdrop" -> {
                // 面板/背景：left 或 image 至少一项资源能打开才载入
                val pack = MaskPack(id, name, kind, dir, platforms, json = json, author = author)
                // The pack is probed with openAsset, and use closes each stream; either the left
                // or the image resource is enough.
                val hasAny = listOf("left", "image").any { k ->
                    val v = json.optString(k)
                    v.isNotEmpty() && pack.openAsset(v)?.use { true } == true
                }
                if (hasAny) pack else null
            }
            else -> null
        }
    }

    /** 把一张图片导入为 image 遮罩包，并按图片透明区域检测屏幕窗口。 */
    fun importImage(dir: File, name: String, bytes: ByteArray, ext: String, platform: String): MaskPack? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        // Undecodable bytes fail here, before anything is written to disk.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
        // 缩小解码后检测透明窗口作为 screen；检测不到就不写，版式照贴整图
        val rect = run {
            var sample = 1
            // Sampling doubles while half the width is still at least 320: width 2000 stops at
            // sample 4 (about 500 px), while width 500 keeps sample 1.
            while (opts.outWidth / (sample * 2) >= 320) sample *= 2
            val bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
                BitmapFactory.Options().apply { inSampleSize = sample })
                ?: return null
            // The rectangle is in fractions, so the sample size does not affect it.
            val r = detectContentRect(bm)
            bm.recycle()
            r
        }
        val packDir = uniqueFileIn(dir, name)
        val baseName = "base.$ext"
        // For 1920x1080 the gcd is 120, giving the key "16x9", which aspectRatio can then parse
        // directly.
        val gcd = gcd(opts.outWidth, opts.outHeight)
        val key = "${opts.outWidth / gcd}x${opts.outHeight / gcd}"
        val json = JSONObject().apply {
            put("id", "local.${packDir.name}"); put("name", packDir.name); put("version", 1)
            put("kind", "image")
            put("platforms", JSONArray().apply { if (platform.isNotEmpty()) put(platform) })
            put("layouts", JSONObject().apply {
                put(key, JSONObject().apply {
                    put("base", baseName)  // key=该图自身比例；pickLayout 按真窗口比例从多版式里自选
                    rect?.let { put("screen", toJsonArray(it)) }
                })
            })
        }
        return runCatching {
            packDir.mkdirs()
            File(packDir, baseName).writeBytes(bytes)
            File(packDir, "mask.json").writeText(json.toString(2))
            // Reading the folder back through loadPack makes the result match what a later scan
            // would produce.
            loadPack(packDir)
        }.getOrNull()
    }

    /** 把调好的风格与参数存成新的 preset 遮罩包。 */
    fun createPreset(dir: File, name: String, draw: DrawStyle, params: Params, platform: String): MaskPack? {
        val packDir = uniqueFileIn(dir, name)
        val json = JSONObject().apply {
            put("id", "local.${packDir.name}"); put("name", packDir.name); put("version", 1)
            put("kind", "preset"); put("draw", draw.label)
            // An empty platform writes an empty array, which supportsPlatform treats as all
            // platforms.
            put("platforms", JSONArray().apply { if (platform.isNotEmpty()) put(platform) })
            put("params", params.toJson())
        }
        return runCatching {
            packDir.mkdirs(); File(packDir, "mask.json").writeText(json.toString(2))
            loadPack(packDir)
        }.getOrNull()
    }

    /** 把调好的屏幕窗口（fraction）回写进遮罩包该版式的 screen。 */
    fun updateLayoutScreen(pack: MaskPack, layout: Layout, window: RectF): Boolean {
        // Built-in packs have no dir, so they cannot be updated and give false.
        val root = pack.dir?.let { findPackRoot(it) } ?: return false
        val file = File(root, "mask.json")
        return runCatching {
            val json = JSONObject(file.readText())
            // A missing layouts object or key throws, which becomes false; only screen is
            // replaced, and the rest of the file is rewritten as parsed.
            json.getJSONObject("layouts").getJSONObject(layout.key)
                .put("screen", toJsonArray(window))
            file.writeText(json.toString(2))
            true
        }.getOrDefault(false)
    }

    // ── helpers ──

    /** mask.json 在目录本身，或在唯一的子文件夹里（忽略 __MACOSX）。 */
    fun findPackRoot(dir: File): File? {
        // Failing the direct check, exactly one non-__MACOSX subfolder must exist and hold
        // mask.json; zero or several subfolders give null.
        if (File(dir, "mask.json").isFile) return dir
        return dir.listFiles()?.filter { it.isDirectory && !it.name.startsWith("__MACOSX") }
            ?.singleOrNull()?.takeIf { File(it, "mask.json").isFile }
    }

    fun resolveInside(root: File, path: String): File? {
        // canonicalFile resolves ".." and symlinks; requiring the trailing separator also rejects
        // the root itself and siblings like "packs2" when the root is "packs".
        val f = File(root, path).canonicalFile
        return if (f.path.startsWith(root.canonicalPath + File.separator)) f else null
    }
    /**
     * The array holds [x, y, width, height] as fractions of the base image.
     */
    private fun parseRect(a: JSONArray?): RectF? {
        if (a == null || a.length() != 4) return null
        val v = (0 until 4).map { a.optDouble(it, Double.NaN).toFloat() }
        if (v.any { it.isNaN() }) return null
        val r = RectF(v[0], v[1], v[0] + v[2], v[1] + v[3])
        // Each side must exceed 0.02, and a margin of 0.01 beyond 0..1 is tolerated.
        return r.takeIf { it.width() > 0.02f && it.height() > 0.02f
            && it.left >= -0.01f && it.top >= -0.01f && it.right <= 1.01f && it.bottom <= 1.01f }
    }
    fun toJsonArray(r: RectF) = JSONArray().apply {
        put(roundTo4(r.left)); put(roundTo4(r.top)); put(roundTo4(r.width())); put(roundTo4(r.height()))
    }
    /**
     * Rounds to four decimals: 0.123456 becomes 0.1235.
     */
    private fun roundTo4(v: Float) = Math.round(v * 10000) / 10000.0
    /**
     * gcd(a, 0) returns at least 1, so the division in importImage never divides by zero.
     */
    private fun gcd(a: Int, b: Int): Int = if (b == 0) maxOf(1, a) else gcd(b, a % b)

    /** 从底图里用 alpha 抠出真屏窗口（fraction）：优先取覆盖画面中心的透明连通区，否则取最大的。 */
    fun detectContentRect(bitmap: android.graphics.Bitmap): RectF? {
        val w = bitmap.width; val h = bitmap.height
        // Images without alpha, or smaller than 8x8, cannot contain a detectable hole.
        if (w < 8 || h < 8 || !bitmap.hasAlpha()) return null
        val px = IntArray(w * h); bitmap.getPixels(px, 0, w, 0, 0, w, h)
        // unvisited[i] 为 true 表示透明且尚未访问，入栈时清掉
        val unvisited = BooleanArray(px.size) { (px[it] ushr 24) < 128 }
        var best: IntArray? = null; var bestCount = 0; var bestTouchesCenter = false
        val center = (h / 2) * w + w / 2
        // Pixels are cleared as they are pushed, so each is pushed at most once and the stack
        // never needs more than one slot per pixel.
        val stack = IntArray(unvisited.size)
        for (i in unvisited.indices) {
            if (!unvisited[i]) continue
            var l = w; var t = h; var r = 0; var b = 0; var n = 0; var hitCenter = false
            var sp = 0; stack[sp++] = i; unvisited[i] = false
            while (sp > 0) {
                val p = stack[--sp]; n++; if (p == center) hitCenter = true
                val x = p % w; val y = p / w
                if (x < l) l = x; if (x > r) r = x; if (y < t) t = y; if (y > b) b = y
                if (x > 0 && unvisited[p - 1]) { unvisited[p - 1] = false; stack[sp++] = p - 1 }
                if (x < w - 1 && unvisited[p + 1]) { unvisited[p + 1] = false; stack[sp++] = p + 1 }
                if (y > 0 && unvisited[p - w]) { unvisited[p - w] = false; stack[sp++] = p - w }
                if (y < h - 1 && unvisited[p + w]) { unvisited[p + w] = false; stack[sp++] = p + w }
            }
            // 碰到画面中心的空洞是真屏窗口——哪怕洞很小；否则取最大的孔洞
            val wins = if (hitCenter && !bestTouchesCenter) true else if (hitCenter == bestTouchesCenter) n > bestCount else false
            // right and bottom are stored exclusive, hence the +1.
            if (wins) { best = intArrayOf(l, t, r + 1, b + 1); bestCount = n; bestTouchesCenter = hitCenter }
        }
        val b = best ?: return null
        // The winning region's pixel count (not its box) must reach 1/20 of the image: 1000 of
        // 20000 pixels.
        if (bestCount < w * h / 20) return null           // 太小，不是窗口
        // A bounding box above 97% of the image means the whole frame is empty rather than a
        // window.
        if ((b[2] - b[0]) * (b[3] - b[1]) > w * h * 0.97f) return null  // 几乎整张都空
        return RectF(b[0] / w.toFloat(), b[1] / h.toFloat(), b[2] / w.toFloat(), b[3] / h.toFloat())
    }

    fun parseColor(s: String): Int? = runCatching { android.graphics.Color.parseColor(s) }.getOrNull()
    fun formatHexColor(c: Int) = "#%06X".format(c and 0xFFFFFF)

    /** 安全解 zip：防 zip-slip 跳出目标目录；总量封顶 64MB（防炸弹）。 */
    private fun unzipTo(input: java.io.InputStream, root: File): Boolean {
        root.mkdirs()
        // The trailing separator keeps entries from matching a sibling folder that shares the
        // prefix.
        val base = root.canonicalPath + File.separator
        var total = 0L; var wroteFile = false
        java.util.zip.ZipInputStream(input.buffered()).use { zis ->
            while (true) {
                val e = zis.nextEntry ?: break
                val out = File(root, e.name).canonicalFile
                // Entries resolving outside root are skipped, not treated as failure.
                if (!out.path.startsWith(base)) continue
                if (e.isDirectory) { out.mkdirs(); continue }
                out.parentFile?.mkdirs()
                java.io.FileOutputStream(out).use { os ->
                    val buf = ByteArray(65536); var n: Int
                    while (zis.read(buf).also { n = it } >= 0) {
                        // The total counts bytes across all entries; passing 64 MiB throws, and
                        // the callers' runCatching turns that into false.
                        total += n; if (total > 64L * 1024 * 1024) error("too large"); os.write(buf, 0, n)
                    }
                }
                wroteFile = true
            }
        }
        // An archive holding only directories, or only skipped entries, reports false.
        return wroteFile
    }

    /** 清理文件名非法字符、截到 40 字，同名时追加 2、3…取不重名的路径。 */
    fun uniqueFileIn(dir: File, name: String): File {
        // Forbidden filename characters become spaces, the name is trimmed and cut to 40
        // characters, and an empty result uses a default name.
        val base = name.replace(Regex("[\\\\/:*?\"<>|\\n\\r]"), " ").trim().take(40).ifEmpty { "遮罩" }
        var f = File(dir, base); var i = 2
        // For example "Foo" is tried first, then "Foo 2", then "Foo 3".
        while (f.exists()) { f = File(dir, "$base $i"); i++ }
        return f
    }

    fun importZip(dir: File, name: String, input: java.io.InputStream): MaskPack? {
        val packDir = uniqueFileIn(dir, name)
        val ok = runCatching { unzipTo(input, packDir) }.getOrDefault(false)
        // On any failure, whether in extraction or in loadPack, the new folder is deleted and null
        // is returned.
        return (if (ok) loadPack(packDir) else null) ?: run { packDir.deleteRecursively(); null }
    }
}
