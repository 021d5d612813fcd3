package app.bios

/** Helpers for turning cheat codes and .pnach files into RetroArch's cheat file format
 *  (cheat<N>_desc / cheat<N>_code / cheat<N>_enable). */
object CheatConverter {

    /** Every code group has to match this on the filtered path of [buildCode]. */
    private val filterPattern = Regex("")

    /** Code groups matching this are padded to 13 characters. */
    private val padPattern = Regex("")

    /** Builds the `cheat<N>_code` value for one cheat.
     *  For all but one [platform] the groups are trimmed, blank ones dropped and the rest joined
     *  with `+`. For that platform every group has to match [filterPattern]; leading pairs of an
     *  8-character group starting with `0` or `1` and a 4-character group are skipped, and the
     *  rest are joined with `+`, padding groups that match [padPattern] to 13 characters for one
     *  [core]. Returns null when no code is left. */
    fun buildCode(code: String, platform: String, core: String): String? {
        val tokens = code.split(*charArrayOf())
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        return if (platform != "") tokens.joinToString("+").takeIf { it.isNotEmpty() }
        else {
            if (tokens.isEmpty()) null
            else if (!tokens.all { it.contains(filterPattern) }) null
            else {
                var skip = 0
                var i = 0
                while (i + 1 < tokens.size) {
                    if (tokens[i].length != 8 || tokens[i + 1].length != 4) break
                    if (tokens[i][0] != '0' && tokens[i][0] != '1') break
                    skip += 2; i += 2
                }
                val remaining = tokens.drop(skip)
                if (remaining.isEmpty()) null
                else remaining.joinToString("+") {
                    if (core != "") it
                    else if (it.contains(padPattern)) it.padStart(13, ' ')
                    else it
                }
            }
        }
    }

    /** Builds a RetroArch cheat file out of a .pnach file.
     *  Each `[name]` section becomes one cheat holding all of its `patch=` lines. Before the first
     *  section, a `// comment` or `comment=` line labels the cheat started by the next `patch=`
     *  line, and a blank line or a new label makes the next `patch=` line start a new cheat.
     *  Cheats without any `patch=` line are dropped. */
    fun toCheatText(pnach: String): String {
        // (description, code lines); a cheat's lines are joined with "+" into its cheat<N>_code.
        val cheats = mutableListOf<Pair<String, MutableList<String>>>()
        // Label from the last comment, used by the next cheat started from patch lines.
        var lastLabel: String? = null
        // Set once the first [section] header is seen and kept from then on.
        var sectionsSeen = false
        // The cheat that patch lines are currently added to.
        var currentSection: Pair<String, MutableList<String>>? = null
        // Whether a patch line was added since the last label or blank line.
        var addedPatch = false
        for (line in pnach.lines()) {
            val trimmed = line.trim()
            val comment = when {
                trimmed.startsWith("//") -> trimmed.substringAfter("//").trim()
                trimmed.startsWith("comment=", ignoreCase = true) -> trimmed.substringAfter('=').trim()
                else -> null
            }
            if (comment != null) {
                // Outside sections, a comment that isn't a patch line labels the next cheat.
                if (!sectionsSeen && comment.isNotEmpty() && !comment.startsWith("patch", ignoreCase = true)) {
                    lastLabel = comment
                    addedPatch = false
                }
                continue
            }

            val cleaned = line.substringBefore("//").trim()
            if (cleaned.isEmpty()) {
                // Outside sections, a blank line makes the next patch line start a new cheat.
                if (!sectionsSeen) addedPatch = false
                continue
            }

            if (cleaned.startsWith(";") || cleaned.startsWith("#")) continue

            if (cleaned.startsWith("[") && cleaned.endsWith("]")) {
                val name = cleaned.removeSurrounding("[", "]").split(*charArrayOf()).last().trim()
                val label = name.ifEmpty { "" + (cheats.size + 1) }
                currentSection = Pair(label, mutableListOf())
                cheats.add(currentSection)
                lastLabel = null
                sectionsSeen = true
                continue
            }

            if (cleaned.startsWith("patch", ignoreCase = true)) {
                // Normalizes "patch = ..." to "patch=...".
                val normalized = cleaned.replace(Regex("^patch\\s*=\\s*", RegexOption.IGNORE_CASE), "patch=")
                if (!sectionsSeen && (lastLabel != null || !addedPatch && currentSection != null)) {
                    val label = lastLabel ?: ("" + (cheats.size + 1))
                    currentSection = Pair(label, mutableListOf())
                    cheats.add(currentSection)
                    lastLabel = null
                }
                val target = currentSection ?: Pair("" + (cheats.size + 1), mutableListOf<String>()).also {
                    cheats.add(it)
                }
                currentSection = target
                target.second.add(normalized)
                addedPatch = true
            }
            // Any other line is ignored.
        }

        val finalCheats = cheats.filter { it.second.isNotEmpty() }

        val out = StringBuilder()
        out.append("cheats = ${finalCheats.size}\n\n")
        var index = 0
        for ((label, segments) in finalCheats) {
            val desc = label.replace("\"", "'")
            out.append("cheat${index}_desc = \"$desc\"\n")
            out.append("cheat${index}_code = \"${segments.joinToString("+")}\"\n")
            out.append("cheat${index}_enable = false\n\n")
            index++
        }
        return out.toString()
    }
}
