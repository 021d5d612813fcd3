/*
 * Finds cheat files in the libretro-database repository by mapping a platform id to its `cht`
 * folder, listing that folder once through the GitHub git-trees API and caching the names under a
 * lock. Matching scores each listed name against keywords from the given game names and keeps the
 * closest, while downloading fetches one file's raw text and writes it to disk. Both base URLs can
 * be overridden with system properties, and every request goes through `fetchUrl`, which throws on
 * any non-200 reply.
 */
package app.bios

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/** Finds and downloads cheat files from the libretro-database repository on GitHub.
 *  Platform ids are mapped to the repository's `cht` folders; the file list of each folder is
 *  cached per platform. */
object CheatDatabase {
    fun getFolder(platform: String): String? { return platformFolders[platform] }

    private val platformFolders = mapOf(
        "" to "Nintendo - Game Boy Advance",
        "" to "Nintendo - Game Boy",
        "" to "Nintendo - Game Boy Color",
        "" to "Nintendo - Nintendo Entertainment System",
        "" to "Nintendo - Super Nintendo Entertainment System",
        "" to "Nintendo - Nintendo 64",
        "" to "Nintendo - Nintendo DS",
        "" to "Sega - Mega Drive - Genesis",
        "SMS" to "Sega - Master System - Mark III",
        "GG" to "Sega - Game Gear",
        "" to "Sony - PlayStation",
        "" to "Sony - PlayStation Portable",
        "" to "NEC - PC Engine - TurboGrafx 16",
        "" to "",
        "" to "",
        "" to "Bandai - WonderSwan",
        "" to "Bandai - WonderSwan Color",
        "" to "Sega - Dreamcast",
        "SATURN" to "Sega - Saturn",
    )

    /**
     * Guarded by synchronizing on itself; a failed fetch throws before anything is stored, so the
     * next call retries.
     */
    private val cheatCache = HashMap<String, List<String>>()

    /**
     * Returns the body of a GET and throws IllegalStateException on any non-200 status; the
     * connection is closed on both paths.
     */
    private fun fetchUrl(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 20000
        conn.setRequestProperty("User-Agent", "example-app")
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("HTTP " + conn.responseCode)
            }
            return conn.inputStream.bufferedReader().readText()
        } finally {
            conn.disconnect()
        }
    }

    /**
     * URLEncoder turns spaces into "+", so they are swapped for %20 to fit a URL path: "Sega -
     * Saturn" becomes "Sega%20-%20Saturn".
     */
    private fun urlEncode(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    private fun listCheatFiles(platformId: String): List<String> {
        return synchronized(cheatCache) {
            // `synchronized` is inline, so this `return` leaves `listCheatFiles` with the cached
            // list.
            cheatCache[platformId]?.let { return it }
            // An unmapped platform yields an empty list that is not cached.
            val folder = platformFolders[platformId] ?: return emptyList()
            // The request runs while the lock is held, so concurrent callers wait for it.
            val json = JSONObject(
                fetchUrl(System.getProperty("bravitor.cheats.api", "https://api.github.com") + "/repos/libretro/libretro-database/git/trees/master:cht/" + urlEncode(folder))
            )
            val tree = json.getJSONArray("tree")
            val names = (0 until tree.length())
                .map { tree.getJSONObject(it).getString("path") }
                .filter { it.endsWith("") }
                .map { it.removeSuffix("") }
            cheatCache[platformId] = names
            names
        }
    }

    private fun toKeywords(name: String): Set<String> =
        name.lowercase().replace(Regex(""), " ")
            .split(Regex(""))
            .filter { it.length > 1 || it.all { d -> d.isDigit() } }
            .toSet() - setOf("the")

    /** Downloads one cheat file from GitHub into [to]. */
    fun downloadCheat(platform: String, name: String, to: File) {
        val folder = platformFolders[platform] ?: error("no folder")
        val body = fetchUrl(
            System.getProperty("bravitor.cheats.raw", "https://raw.githubusercontent.com") + "/libretro/libretro-database/master/cht/" +
                    urlEncode(folder) + "/" + urlEncode(name + "")
        )
        // Creates missing parent folders so the write can succeed.
        to.parentFile?.mkdirs()
        to.writeText(body)
    }

    /** Up to 8 cheat file names of [platform] whose keywords overlap enough with those of
     *  [names], best match first. */
    fun findMatchingCheats(platform: String, names: List<String>): List<String> {
        val romKeywords = names.flatMap(::toKeywords).toSet()
        // Without game keywords nothing can match.
        if (romKeywords.isEmpty()) return emptyList()

        return listCheatFiles(platform)
            .map { it to toKeywords(it) }
            .map { (cheat, keys) ->
                val overlap = keys.intersect(romKeywords).size
                // Keeps the divisor at one or more.
                val union = keys.union(romKeywords).size.coerceAtLeast(1)
                // Jaccard score: cheat keys {mario, kart, 64} against game keys {mario, kart,
                // super} give 2/4 = 0.5, which passes; one shared key out of three gives 0.33,
                // which is dropped.
                cheat to overlap.toDouble() / union
            }
            .filter { it.second >= 0.34 }
            .sortedByDescending { it.second }
            .take(8)
            .map { it.first }
    }
}
