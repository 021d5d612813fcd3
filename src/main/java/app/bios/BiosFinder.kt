/*
 * Reads an emulator core's log to work out which dependency archives or BIOS files a game lacks,
 * and copies them in from likely folders. analyze runs several regexes over the log and builds a
 * Verdict from three things: Need entries (alternative names, target folder, location text), at
 * most one message, and an optional ROM hint. buildMessage then picks the text to show from
 * whichever Need still has no file on disk. copyBios walks the folders yielded by places and
 * copies the first matching file into a Need's dest.
 */
package app.bios

import android.util.Log
import java.io.File

// 根据内核日志判断缺哪些 BIOS / 依赖文件，并在常见目录里找来复制
object BiosFinder {

    /**
     * Any one of names satisfies the need; where is only used as location text in buildMessage.
     */
    data class Need(val names: List<String>, val dest: File, val where: String)
    /**
     * romWrong is shown only while some need is still missing.
     */
    data class Verdict(val needs: List<Need>, val message: String?, val romWrong: String? = null)

    /**
     * Group 1 is the missing file and group 2 the space-separated names the core tried, e.g. "x
     * NOT FOUND (tried in a a_hle)" gives "a a_hle".
     */
    private val notFoundRegex = Regex("(\\S+) NOT FOUND \\(tried in ([^)]+)\\)")
    private val cannotLoadRegex = Regex("cannot load BIOS (\\w+)", RegexOption.IGNORE_CASE)
    private val romsetsRegex = Regex("Verify the following romsets\\s*:\\s*([^\\n\\r]+)")
    /**
     * Group 1 is the whole path that contains a /bios/ segment.
     */
    private val biosPathRegex = Regex("(/\\S*/bios/(\\S+)) NOT FOUND")

    // 在常见位置找到缺的文件就复制过去并返回 true；已存在、找不到或复制失败返回 false
    fun copyBios(need: Need, rom: File, system: File): Boolean {
        /**
         * Returns false without searching when any candidate already exists in dest.
         */
        if (need.names.any { File(need.dest, it).isFile }) return false
        /**
         * The sequence is lazy, so folders are listed only until the first match; names match
         * ignoring case and empty files are skipped.
         */
        val found = places(rom, system)
            .flatMap { d -> (d.listFiles() ?: emptyArray<File>()).asSequence() }
            .firstOrNull { it.isFile && it.length() > 0 && need.names.any { n -> n.equals(it.name, true) } }
            ?: return false
        return try {
            need.dest.mkdirs()
            // With overwrite = false, copyTo throws if the target already exists, and the catch
            // turns that into false.
            found.copyTo(File(need.dest, found.name), overwrite = false)
            Log.i("BravitorPlayer", "BIOS: ${found.path} → ${need.dest}")
            true
        } catch (e: Exception) {
            Log.w("BravitorPlayer", "BIOS copy ${found.path}: $e")
            false
        }
    }

    // 给用户看的提示：先说第一个还缺的文件，否则用 message，再否则用 fallback
    fun buildMessage(v: Verdict, fallback: String): String {
        // A need counts as missing only if none of its names is in dest, so a need that copyBios
        // filled drops out of the message.
        val miss = v.needs.firstOrNull { n -> n.names.none { File(n.dest, it).isFile } }
        // .7z names are left out of the text: [a.zip, a.7z, b.zip, b.7z] lists only a.zip and
        // b.zip.
        val msg = miss?.let { TextConverter.convert("缺少 ${it.names.filterNot { n -> n.endsWith(".7z") }.joinToString(" 或 ")}：放进${it.where}后再打开") }
            ?: v.message ?: fallback
        return if (v.romWrong != null && miss != null) "$msg\n${v.romWrong}" else msg
    }

    /**
     * Yields folders in search order: ROM folder, parent and siblings, bios-like folders under
     * roots, RetroArch system folders, then system. It yields nothing if the ROM has no parent,
     * and it can yield paths that don't exist.
     */
    private fun places(rom: File, system: File): Sequence<File> = sequence {
        val romDir = rom.parentFile ?: return@sequence
        yield(romDir)
        romDir.parentFile?.let { parent ->
            yield(parent)
            // Each sibling of the ROM folder is followed by its own subfolders.
            parent.listFiles()?.filter { it.isDirectory && it != romDir }?.forEach { game ->
                yield(game)
                game.listFiles()?.filter { it.isDirectory }?.forEach { yield(it) }
            }
        }
        // 根目录按规范路径去重，其下的 bios 文件夹按小写规范路径去重（共用一个集合）
        val seen = LinkedHashSet<String>()
        (listOfNotNull(romDir.parentFile?.parentFile) +
            (File("/storage").listFiles() ?: emptyArray<File>())
                .filter { it.isDirectory && it.name != "self" } +
            File("/storage/emulated/0")
        ).forEach { root ->
            if (!seen.add(runCatching { root.canonicalPath }.getOrDefault(root.path))) return@forEach
            listOf("bios", "BIOS", "Bios", "system").forEach { name ->
                val d = File(root, name).takeIf { it.isDirectory } ?: return@forEach
                // The key is lowercased, so bios and BIOS that resolve to the same path count
                // once.
                if (seen.add(runCatching { d.canonicalPath }.getOrDefault(d.path).lowercase())) {
                    yield(d)
                    // 再往下两层子文件夹
                    d.listFiles()?.filter { it.isDirectory }?.forEach { sub ->
                        yield(sub)
                        sub.listFiles()?.filter { it.isDirectory }?.forEach { yield(it) }
                    }
                }
            }
        }
        // RetroArch
        File("/storage/emulated/0").let { ra ->
            listOf(
                File(ra, "RetroArch/system"),
                File(ra, "Android/data/com.retroarch.aarch64/files/system"),
                File(ra, "Android/data/com.retroarch/files/system")
            ).forEach { r ->
                yield(r)
                // These paths may not exist; listFiles then gives null and they contribute no
                // files.
                r.listFiles()?.filter { it.isDirectory }?.forEach { yield(it) }
            }
        }
        yield(system)
        system.listFiles()?.filter { it.isDirectory }?.forEach { yield(it) }
    }

    /**
     * The first reason found wins, since every message assignment checks message == null. The
     * order is: dependency of the wrong version, missing CHD, incomplete ROM, FBNeo romsets,
     * unknown system.
     */
    fun analyze(log: String, rom: File, system: File): Verdict {
        val dir = rom.parentFile ?: return Verdict(emptyList(), null)
        val romName = rom.nameWithoutExtension.lowercase()
        val needs = mutableListOf<Need>()
        val seen = LinkedHashSet<String>()
        val missingGroups = mutableListOf<List<String>>()   // 同一请求的候选组（_hle/普通）
        var romMissingFile: String? = null
        var chdFail: String? = null
        notFoundRegex.findAll(log).forEach { m ->
            val target = m.groupValues[1]
            // A candidate equal to the ROM's own name is dropped; if none remain, the ROM itself
            // lacks the file.
            val candidates = m.groupValues[2].split(' ').filter { it.isNotBlank() }
            val deps = candidates.filter { it.lowercase() != romName }
            when {
                target.endsWith(".chd", true) -> chdFail = target
                // Only the first such file is kept.
                deps.isEmpty() -> romMissingFile = romMissingFile ?: target
                else -> {
                    // 候选按 _hle 排后；其中一个都没见过时才记成一组
                    val sorted = deps.sortedWith(hleLast())
                    // The lines "a a_hle" then "a_hle a" give one group [a, a_hle], because the
                    // second line finds a in seen.
                    if (sorted.none { it in seen }) missingGroups += sorted
                    seen += deps
                }
            }
        }
        // WRONG CHECKSUMS lines for sets starting with qsound, neogeo, pgm or cps do not count as
        // a mismatch.
        val romMismatch = romMissingFile != null || Regex("(?m)^\\s*(\\S+) WRONG CHECKSUMS")
            .findAll(log).any { !it.groupValues[1].contains(Regex("(?i)^(qsound|neogeo|pgm|cps)")) }
        var message: String? = null
        missingGroups.forEach { deps ->
            val byName = deps.mapNotNull { d -> dir.listFiles()?.firstOrNull { it.nameWithoutExtension.equals(d, true) } }
            if (byName.isEmpty())
                // Asks for .zip or .7z of each candidate except qsound_hle ones; for [qsound_hle]
                // the list empties and falls back to qsound_hle.zip.
                needs += Need(deps.flatMap { listOf("$it.zip", "$it.7z") }.let { it.filterNot { n -> n.startsWith("qsound_hle", true) }.ifEmpty { listOf("${deps.first()}.zip") } }, dir, TextConverter.convert("游戏所在的文件夹"))
            else if (message == null)
                // A candidate is present yet the file is still missing, so that archive is
                // reported as the wrong version.
                message = TextConverter.convert("${byName.first().name} 版本不对，缺少里面的文件：换一个新版本的 ${byName.first().name}")
        }
        if (chdFail != null && message == null)
            message = TextConverter.convert("缺少光盘镜像 $chdFail：放进游戏旁边的 ${rom.nameWithoutExtension} 文件夹")
        // Set only when no dependency was reported at all.
        if (romMissingFile != null && seen.isEmpty() && message == null)
            message = TextConverter.convert("这个游戏的 ROM 不完整（缺 $romMissingFile），换一个版本的 ${rom.name}")
        // ROM 本身缺文件或校验不符（BIOS 类除外），同时又缺依赖时附加的提示
        val romWrongHint = if (romMismatch && seen.isNotEmpty()) {
            TextConverter.convert("""${rom.name} 和内核的版本也对不上（缺 ${romMissingFile ?: "文件或校验不符"}），换一个 MAME 版本的 ${rom.name}""")
        } else null

        // FBNeo 列出的 romsets：缺的要放进游戏所在的文件夹，已有的说明版本不对
        romsetsRegex.find(log)?.let { m ->
            val sets = m.groupValues[1].trim().split(Regex("[\\s,]+")).filter { it.isNotBlank() }
            val deps = sets.filter { it.lowercase() != romName }
            deps.forEach { d ->
                if (!seen.add(d)) return@forEach
                val file = dir.listFiles()?.firstOrNull { it.nameWithoutExtension.equals(d, true) }
                if (file == null) needs += Need(listOf("$d.zip", "$d.7z"), dir, TextConverter.convert("游戏所在的文件夹"))
                else if (message == null)
                    message = TextConverter.convert("${file.name} 或 ${rom.name} 版本不对（FBNeo 要它们的新版本），缺少里面的文件")
            }
            // 除了游戏本身没有列出别的 romset
            if (deps.isEmpty() && message == null)
                message = TextConverter.convert("这个游戏的 ROM 不完整，换一个 FBNeo 版本的 ${rom.name}")
        }

        // MAME 不认识这个游戏：建议换成 FBNeo
        "Unknown system '([^']+)'".toRegex().find(log)?.let {
            if (message == null) message = TextConverter.convert("MAME 不认识 ${rom.name}，它可能是 FBNeo 的：在「这个游戏用什么打开」换成 FBNeo")
        }
        // 内核报 cannot load BIOS：放进 system/dc
        cannotLoadRegex.find(log)?.let {
            val biosName = it.groupValues[1].lowercase()
            // A BIOS named dc adds no need.
            if (biosName != "dc") needs += Need(listOf("$biosName.zip", "$biosName.7z"), File(system, "dc"), "bravitor/bios/dc")
        }
        // 日志里报的 bios 路径：都放进第一个路径所在的文件夹
        biosPathRegex.findAll(log).map { File(it.groupValues[1]) }.toList().takeIf { it.isNotEmpty() }?.let { ms ->
            val parent = ms.first().parentFile ?: system
            // The location is the path after the system path. With system "/x/system" and parent
            // "/x/system/dc", it gives "bravitor/bios/dc".
            needs += Need(ms.map { it.name }.distinct(), parent, "bravitor/bios" + parent.path.substringAfter(system.path, ""))
        }
        return Verdict(needs, message, romWrongHint)
    }

    // 名字以 _hle 结尾的排在后面
    private class hleLast: Comparator<String> {
        /**
         * false sorts before true, so names without _hle come first, and the stable sort keeps the
         * order among the rest.
         */
        override fun compare(a: String, b: String): Int = a.endsWith("_hle", true).compareTo(b.endsWith("_hle", true))
    }
}
