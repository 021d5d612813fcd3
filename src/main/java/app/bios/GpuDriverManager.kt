/*
 * Manages GPU driver packages stored under filesDir/gpu_drivers. It checks whether the device can
 * use them, copies the bundled hook libraries out of the APK, and imports or downloads driver
 * zips. Every install path goes through extractDriver, which unpacks into a scratch directory and
 * only renames it into place after validation. listDrivers rescans the disk on each call, so
 * findDriver and the installed check in fetchTurnip always reflect what is on disk. The hooks and
 * tmp subdirectories share this root and are kept out of the listing.
 */
package app.bios

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * GPU 驱动的仓库:查询 / 导入 / 下载 / 删除已装的驱动包。
 *
 * 驱动包就是一个 zip:内含 `meta.json`(name + libraryName)+ `.so` 库。
 * 装好的解到 `filesDir/gpu_drivers/<id>/`。
 */
object GpuDriverManager {

    data class Driver(
        val id: String,       // 目录名(唯一 id)
        val name: String,     // meta.json 里的 name,缺省为 id
        val dir: File,        // 解出来的驱动目录
        val library: String,  // meta.json 里的 libraryName,驱动库文件名
    )

    fun getDriversDir(context: Context): File = File(context.filesDir, "gpu_drivers")

    /** 设备是否 arm64 且 Vulkan 驱动为 Adreno。 */
    fun isVulkanAdreno(): Boolean {
        /**
         * Without arm64 support the function returns false before probing any properties or files.
         */
        if ("arm64-v8a" !in Build.SUPPORTED_ABIS) return false
        /**
         * SystemProperties is reached by reflection. Any failure, including a null result failing
         * the String cast, becomes an empty string, so only the vendor library file check can then
         * succeed.
         */
        val vulkanHardware = runCatching {
            Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
                .invoke(null, "ro.hardware.vulkan") as String
        }.getOrDefault("")
        return vulkanHardware.contains("adreno", ignoreCase = true) ||
            java.io.File("/vendor/lib64/hw/vulkan.adreno.so").exists()
    }

    /**
     * Adreno 型号号:
     * 先读 sysfs `/sys/class/kgsl/kgsl-3d0/gpu_model` 抽三位号;
     * 不可读或为空就用传入的 [fallbackGLRenderer]。null=认不出。
     */
    fun adrenoModelNumber(fallbackGLRenderer: String?): Int? {
        val src = runCatching { File("/sys/class/kgsl/kgsl-3d0/gpu_model").readText() }.getOrNull()
            ?.takeIf { it.isNotBlank() } ?: fallbackGLRenderer ?: return null
        // For example, "Adreno (TM) 650" gives 650, because \D* skips " (TM) ". If the sysfs text
        // is readable and non-blank but has no three-digit match, the function returns null
        // without trying the renderer string.
        return Regex("Adreno\\D*(\\d{3})", RegexOption.IGNORE_CASE).find(src)?.groupValues?.get(1)?.toIntOrNull()
    }

    /**
     * Turnip 支持的 Adreno 型号段:618–699、725–799、800–899。
     */
    fun isSupportedAdreno(model: Int?): Boolean = model != null &&
        (model in 618..699 || model in 725..799 || model in 800..899)

    /**
     * Creates the directory on every call, so callers can write into it straight away.
     */
    fun getTempDir(context: Context): File = File(getDriversDir(context), "tmp").also { it.mkdirs() }

    private val HOOK_LIBRARIES = listOf(
        "libhook_impl.so",
        "libmain_hook.so",
        "libfile_redirect_hook.so",
        "libgsl_alloc_hook.so",
    )

    /**
     * 把随 APK 打包的 4 个 hook 库(`lib/arm64-v8a/`)抽到 `filesDir/gpu_drivers/hooks/`,
     * 返回该目录;任一缺失或抽取出错返回 null。按 (APK 路径+mtime) 缓存免重抽。
     */
    fun installHooks(context: Context): File? {
        val dir = File(getDriversDir(context), "hooks").apply { mkdirs() }
        val marker = File(dir, ".from")
        val apk = context.applicationInfo.sourceDir
        // Combines the APK path with its modification time, so a replaced APK invalidates the
        // cached copies.
        val stamp = "$apk ${File(apk).lastModified()}"
        // The cache is reused only if the marker matches and all four libraries are still present.
        if (marker.isFile && marker.readText() == stamp &&
            HOOK_LIBRARIES.all { File(dir, it).isFile }) return dir
        return runCatching {
            ZipFile(apk).use { zip ->
                HOOK_LIBRARIES.forEach { name ->
                    val entry = zip.getEntry("lib/arm64-v8a/$name")
                        ?: error("$name not in the APK")
                    zip.getInputStream(entry).use { input ->
                        FileOutputStream(File(dir, name)).use { input.copyTo(it) }
                    }
                }
            }
            // The marker is written last, only after every copy has succeeded.
            marker.writeText(stamp)
            dir
        }.onFailure { Log.e("BravitorPlayer", "GPU 驱动: hook libraries not copied: $it") }.getOrNull()
    }

    /** 已装的驱动列表(目录 + meta.json);meta 缺失 / 无效的跳过。 */
    fun listDrivers(context: Context): List<Driver> = getDriversDir(context)
        .listFiles().orEmpty()
        .filter { it.isDirectory && it.name != "hooks" && it.name != "tmp" }
        .mapNotNull { dir ->
            val meta = runCatching { JSONObject(File(dir, "meta.json").readText()) }.getOrNull() ?: return@mapNotNull null
            val lib = meta.optString("libraryName")
            // A driver is listed only if libraryName names an existing file inside its own
            // directory.
            if (lib.isEmpty() || !File(dir, lib).isFile) return@mapNotNull null
            Driver(dir.name, meta.optString("name").ifEmpty { dir.name }, dir, lib)
        }
        .sortedWith(
            // turnip-* 排在最前;其余按显示名排
            compareBy({ !it.id.startsWith("turnip-") }, { it.name }),
        )

    /** 按 id 找驱动;不存在返回 null。 */
    fun findDriver(context: Context, id: String): Driver? =
        listDrivers(context).find { it.id == id }

    /** 删一个已装驱动(整个解压目录删掉)。 */
    fun deleteDriver(context: Context, id: String) {
        // The parent check limits deletion to a direct child of the drivers directory. An id such
        // as "../x" or "a/b" has a different parent, so nothing is deleted.
        val dir = File(getDriversDir(context), id).takeIf { it.parentFile == getDriversDir(context) } ?: return
        dir.deleteRecursively()
    }

    /**
     * 导入一个驱动包(本地 zip)。返回装好的驱动(或装不上的原因)。
     * 解压进临时目录 → 校 meta.json(有 .so)→
     * 验证没问题再原子搬到正式名(中断 / 错包不污染)。
     */
    fun importDriver(context: Context, uri: Uri): Result<Driver> = runCatching {
        // Using a millisecond timestamp gives each import a new directory instead of overwriting
        // an earlier one.
        val driverId = "user-${System.currentTimeMillis()}"
        // A null stream makes !! throw. runCatching turns that into a failed Result, the same as a
        // bad package or a JSON parse error.
        context.contentResolver.openInputStream(uri)!!.use { stream ->
            extractDriver(context, stream, driverId)
        } ?: error("not a driver package")  // 装不上(错包:缺 meta.json / .so)
    }

    /** 下载并安装 Turnip 驱动。已装就直接返回;调试时本地有对应 zip 就直接装它;
     *  否则下载到 `gpu_drivers/turnip-26.2.7.zip.part` 再解压安装,临时文件用完即删。
     *  装不上返回 null。 */
    fun fetchTurnip(context: Context, progress: (Int) -> Unit): Driver? {
        // 已装就直接返回,不走下载。
        findDriver(context, "turnip-26.2.7")?.let { return it }
        val dev = File("/storage/emulated/0/bravitor-romtest/turnip-26.2.7.zip")
        // 开发用免网:日志级别开到 DEBUG 且本地 zip 在时直接装它。
        // 否则跳过此分支、走下面的正式下载。
        if (Log.isLoggable("BravitorPerf", Log.DEBUG) && dev.isFile)
            // extractDriver closes this stream through ZipInputStream.use.
            return runCatching { extractDriver(context, dev.inputStream(), "turnip-26.2.7") }.getOrNull()
        val dir = getDriversDir(context).apply { mkdirs() }
        val tmp = File(dir, "turnip-26.2.7.zip.part")
        return runCatching {
            // The base URL can be overridden with the bravitor.drivers.cdn system property.
            val conn = (URL(System.getProperty("bravitor.drivers.cdn", "https://cdn.downloads.example") + "/app/releases/cores/system/turnip-26.2.7.zip").openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000; readTimeout = 20_000
            }
            conn.inputStream.use { input ->
                val total = conn.contentLengthLong
                FileOutputStream(tmp).use { out ->
                    val buf = ByteArray(64 * 1024); var done = 0L; var n: Int
                    while (input.read(buf).also { n = it } >= 0) {
                        out.write(buf, 0, n); done += n
                        // Progress is reported only when Content-Length is known, since it is -1
                        // when absent. For example, 500,000 of 2,000,000 bytes reports 25.
                        if (total > 0) progress((done * 100 / total).toInt())
                    }
                }
            }
            extractDriver(context, tmp.inputStream(), "turnip-26.2.7")
        }.onFailure { Log.e("BravitorPlayer", "GPU 驱动: Turnip not fetched: $it") }
            .also { tmp.delete() }.getOrNull()
    }

    // 解 zip → 临时目录 → meta 校验(.so 在)→ 原子搬到 driverId 目录。装不上清干净、返回 null。
    private fun extractDriver(context: Context, input: java.io.InputStream, driverId: String): Driver? {
        val target = File(getDriversDir(context), driverId)
        // 解压进独占的 <driverId>.unpacking,校验过再原子搬到正式名。
        val tmp = File(getDriversDir(context), "$driverId.unpacking")
        // Clears leftovers from an interrupted earlier attempt with the same id.
        tmp.deleteRecursively(); tmp.mkdirs()
        return try {
            ZipInputStream(input).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    if (!entry.isDirectory) {
                        // Keeps only the last path component, which flattens the zip and stops
                        // entries from writing outside tmp. Same-named files in different folders
                        // overwrite each other, and the last one wins.
                        val name = File(entry.name).name
                        if (name.isNotEmpty() && (name == "meta.json" || name.endsWith(".so"))) {
                            // ZipInputStream.copyTo reads only up to the end of the current entry.
                            FileOutputStream(File(tmp, name)).use { zis.copyTo(it) }
                        }
                    }
                    entry = zis.nextEntry
                }
            }
            // Returning null here still runs the finally block, which removes the scratch
            // directory.
            val meta = File(tmp, "meta.json").takeIf { it.isFile } ?: return null
            val json = JSONObject(meta.readText())
            val lib = json.optString("libraryName").takeIf { it.isNotEmpty() && File(tmp, it).isFile }
                ?: return null
            // Any existing install with this id is replaced. This is how fetchTurnip reinstalls
            // the same id.
            target.deleteRecursively()
            // After a successful rename the scratch path no longer exists, so the cleanup in
            // finally does nothing. If the rename fails, the scratch directory is removed.
            if (!tmp.renameTo(target)) return null
            Driver(driverId, json.optString("name").ifEmpty { driverId }, target, lib)
        } finally { tmp.deleteRecursively() }
    }
}
