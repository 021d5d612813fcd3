/*
 * Decides on each loadLanguage call whether Chinese UI strings should be shown in English, using
 * the Flutter preference or the device locale. The first time English is needed, it parses the
 * en.json asset into exact-match entries and regex patterns built from placeholder templates.
 * translate then tries the exact match, then a per-string cache, then the patterns in order, and
 * caches the result. Until loadLanguage enables it, every string is returned unchanged.
 */
package app.bios

import android.content.Context
import org.json.JSONObject
import java.util.Locale

// ===== 运行时英文文字 =====
// 读 Flutter 的 ui_language，非中文时把已知中文文字替换成英文。
// 字典来自 assets 里的 en.json（含 {0} 占位的句型模板）。
object Localizer {
    var isEnabled: Boolean = false
        private set
    // 纯文本（无占位）词条的精确映射
    private var translations: Map<String, String> = emptyMap()
    // 带 {0} 占位的句型模板，最长字面量优先
    private var patterns: List<Triple<Regex, List<String>, String>> = emptyList()
    private val cache = HashMap<String, String>()

    fun loadLanguage(context: Context) {
        // 偏好读不到时按 system 处理
        val choice: String? = try {
            context.applicationContext
                .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getString("flutter.ui_language", null)
        } catch (t: Throwable) {
            null
        }
        val lang = choice ?: "system"
        // "zh" and "en" force the choice; any other stored value, or no value at all, follows the
        // system locale.
        isEnabled = when (lang) {
            "zh" -> false
            "en" -> true
            else -> java.util.Locale.getDefault().language != "zh" // system
        }
        cache.clear()
        // The dictionary is parsed only once, but the cache is cleared on every call.
        if (isEnabled && translations.isEmpty()) {
            try {
                val json = context.applicationContext.assets
                    .open("flutter_assets/assets/l10n/en.json")
                    .bufferedReader()
                    .use { it.readText() }
                val tmap = HashMap<String, String>()
                val pats = ArrayList<Pair<Int, Triple<Regex, List<String>, String>>>()
                val phRe = Regex("\\{(\\d+)\\}")
                val obj = JSONObject(json)
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val zh = keys.next()
                    val en = obj.optString(zh)
                    if (en.isEmpty()) continue
                    if (phRe.containsMatchIn(zh)) {
                        // 句型：按占位切开转义成正则，一个 {n} 对应一个非贪婪捕获组
                        val parts = zh.split(phRe).map { Regex.escape(it) }
                        val ids = phRe.findAll(zh).map { it.groupValues[1] }.toList()
                        val sb = StringBuilder("^")
                        for (i in parts.indices) {
                            sb.append(parts[i])
                            // Placeholder ids are kept in template order, so ids[k] names capture
                            // group k+1.
                            if (i < ids.size) sb.append("([\\s\\S]*?)")
                        }
                        sb.append('$')
                        // The sort key is the template's length without placeholders, so templates
                        // with more literal text are tried first. For example, "{0} of {1}" scores
                        // 4.
                        pats.add(phRe.replace(zh, "").length to Triple(Regex(sb.toString()), ids, en))
                    } else {
                        tmap[zh] = en
                    }
                }
                translations = tmap
                patterns = pats.sortedByDescending { it.first }.map { it.second }
            } catch (e: Throwable) {
                // 缺字典就不翻译，保持中文
            }
        }
    }

    fun translate(zh: String): String {
        if (!isEnabled) return zh
        translations[zh]?.let { return it }
        cache[zh]?.let { return it }
        var out = zh
        for ((re, ids, en) in patterns) {
            val m = re.find(zh)
            if (m != null) {
                out = Regex("\\{(\\d+)\\}").replace(en) { r ->
                    val i = ids.indexOf(r.groupValues[1])
                    // Each {n} in the English text takes the capture of the matching id, itself
                    // translated when it is an exact entry. An id missing from the Chinese
                    // template becomes empty.
                    val raw = if (i >= 0 && i + 1 <= m.groupValues.lastIndex) m.groupValues[i + 1] else ""
                    translations[raw] ?: raw
                }
                break
            }
        }
        // The cache is emptied wholesale past 2000 entries; strings with no match are cached as
        // themselves.
        if (cache.size > 2000) cache.clear()
        cache[zh] = out
        return out
    }
}
