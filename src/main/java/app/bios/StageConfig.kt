/*
 * Reads a numeric value by key from a comma-separated key=value system property, returning default
 * when the key is absent or reflection fails.
 */
package app.bios

// ===== 舞台参数（读取系统属性 debug.bravitor.stage，格式 key=value,key=value）=====
object StageConfig {
    fun lookupStageValue(key: String, default: Double): Double = parseStageValue(key, default)

    private fun parseStageValue(key: String, default: Double): Double {
        val raw = try {
            Class.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java)
                .invoke(null, "debug.bravitor.stage") as String
        } catch (e: Exception) {
            ""
        }
        for (pair in raw.split(",")) {
            val parts = pair.split("=")
            if (parts.size == 2 && parts[0] == key) {
                // The first matching key wins, and a non-numeric value gives default without
                // searching further.
                return parts[1].toDoubleOrNull() ?: default
            }
        }
        return default
    }
}
