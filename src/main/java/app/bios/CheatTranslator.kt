/*
 * Turns English cheat names into short Chinese labels, or returns null when it recognises no known
 * phrase. translate normalises the name, moves a player marker into an "nP " prefix, and handles
 * an "Nth Pokémon - …" form by translating the remainder recursively. It then looks up the whole
 * name in CHEAT_TERMS, and otherwise tries pattern rules whose captured stat must be found in
 * STAT_TERMS before a formatter object builds the label. withTranslation shows the label in front
 * of the original name.
 */
package app.bios

import java.util.Locale

/** 把常见英文金手指说明翻译成易懂中文；对看不懂的保留原文。 */
object CheatTranslator {

    /**
     * Keys are lower-case and must equal the entire captured group, which is why multi-word
     * phrases are listed as separate keys.
     */
    private val STAT_TERMS = linkedMapOf(
        "health" to "血", "hp" to "血", "life" to "血", "energy" to "体力",
        "lives" to "命", "time" to "时间", "money" to "金钱", "gold" to "金钱",
        "cash" to "金钱", "coins" to "金币", "rupees" to "卢比", "zenny" to "金钱",
        "ammo" to "弹药", "ammunition" to "弹药", "items" to "道具", "weapons" to "武器",
        "bombs" to "炸弹", "grenades" to "手雷", "missiles" to "导弹", "keys" to "钥匙",
        "continues" to "续关", "credits" to "续关", "power" to "能量", "magic" to "魔法",
        "mp" to "魔法", "pp" to "PP", "exp" to "经验", "experience" to "经验",
        "stats" to "能力", "jumps" to "跳跃", "shield" to "护盾", "stars" to "星星",
        "rings" to "金环", "score" to "分数", "points" to "分数", "special" to "必杀槽",
        "items in inventory" to "道具", "level" to "等级", "lv" to "等级",
        "fuel" to "燃料", "oxygen" to "氧气", "air" to "氧气", "boost" to "加速",
        "nitro" to "氮气", "ap" to "AP", "sp" to "SP", "tp" to "TP",
        "berries" to "树果", "pokeballs" to "精灵球", "poke balls" to "精灵球",
        "tm/hm" to "招式学习器", "tms" to "招式学习器", "pc items" to "电脑里的道具",
        "key items" to "重要道具", "hearts in contests" to "华丽大赛的心",
        "badges" to "徽章" 
    )

    /**
     * Only trims the term; the caller has already lower-cased the text.
     */
    private fun lookupStat(term: String): String? = STAT_TERMS[term.trim()]

    /**
     * A name matches only if the whole name equals a key after lower-casing and whitespace
     * collapsing, so hyphen and parenthesis variants each need their own key.
     */
    private val CHEAT_TERMS = mapOf(
        "invincible" to "无敌",
        "invincibility" to "无敌",
        "god mode" to "无敌",
        "never die" to "不死",
        "one hit kill" to "一击必杀",
        "one hit kills" to "一击必杀",
        "one-hit kills" to "一击必杀",
        "one-hit kill" to "一击必杀",
        "walk through walls" to "穿墙",
        "moon jump" to "月球跳",
        "no random battles" to "不遇敌",
        "no random encounters" to "不遇敌",
        "no encounters" to "不遇敌",
        "stage select" to "选关",
        "level select" to "选关",
        "master code" to "主代码（必须开启）",
        "enable code" to "主代码（必须开启）",
        "must be on" to "主代码（必须开启）",
        "enable code (must be on)" to "主代码（必须开启）",
        "master code (must be on)" to "主代码（必须开启）",
        "infinite jumps" to "无限跳跃",
        "all weapons" to "全部武器",
        "max stats" to "能力全满",
        "unlock all" to "全部解锁",
        "everything unlocked" to "全部解锁",
        "debug mode" to "调试模式",
        "complete pokedex" to "图鉴全满",
        "have running shoes" to "拥有跑鞋",
        "running shoes" to "拥有跑鞋",
        "fast hatching" to "快速孵蛋",
        "quick level gain" to "快速升级",
        "quick level gain (daycare)" to "寄养屋快速升级",
        "free day care" to "免费寄养",
        "free daycare" to "免费寄养",
        "wild pokemon easily caught" to "野生宝可梦容易捕捉",
        "access all fly to areas" to "可飞往所有地点",
        "always run" to "一直跑",
        "walk fast" to "快速行走"
    )

    /**
     * When Localizer.isEnabled is true the name is returned unchanged. Otherwise "Infinite Health"
     * becomes "无限血 · Infinite Health", and an unrecognised name is returned as it is.
     */
    fun withTranslation(name: String): String =
        if (Localizer.isEnabled) name
        else translate(name)?.let { "$it · $name" } ?: name

    fun translate(name: String): String? {
        var s = name.trim().trim('"')
        // Collapses runs of whitespace so "god   mode" matches the "god mode" key.
        s = s.replace("\\s+".toRegex(), " ")
        var prefix = ""

        // 剥离 P1/P2/Player 1 标记，拼回翻译前
        val playerRe = Regex(
            """^(?:p([12])|player ([12]))\s+|\s+\((?:p([12])|player ([12]))\)$""",
            RegexOption.IGNORE_CASE
        )
        val playerM = playerRe.find(s)
        if (playerM != null) {
            // Of the four capture groups, only the one that matched is non-empty and holds the
            // digit. For "P2 Infinite Lives" the prefix is "2P " and the rest becomes "2P 无限命".
            val num = playerM.groupValues.drop(1).first { it.isNotEmpty() }
            prefix = "${num}P "
            s = s.removeRange(playerM.range).trim()
        }

        val nthPokemonRe = Regex("""^(\d)(?:st|nd|rd|th) pok[eé]mon\s*-\s*(.+)$""", RegexOption.IGNORE_CASE)
        nthPokemonRe.find(s)?.let { m ->
            val rest = translate(m.groupValues[2])
            // An untranslatable remainder makes the whole result null. "1st Pokémon - Max HP"
            // gives "第 1 只宝可梦 血全满".
            return if (rest != null) "${prefix}第 ${m.groupValues[1]} 只宝可梦 $rest" else null
        }
        // Locale.ROOT keeps lower-casing independent of the device locale; the rule regexes rely
        // on this because they have no IGNORE_CASE.
        val low = s.lowercase(Locale.ROOT)
        CHEAT_TERMS[low]?.let { return prefix + it }

        data class Rule(val re: Regex, val fmt: (String) -> String)
        val rules = listOf(
            Rule(Regex("""^(?:infinite|unlimited|inf\.?) (.+)$"""), InfinitePrefixFormatter),
            Rule(Regex("""^max(?:imum)? (.+)$"""), MaxSuffixFormatter),
            Rule(Regex("""^(.+) max(?:ed)?$"""), MaxedSuffixFormatter),
            Rule(Regex("""^(?:have )?all (.+)$"""), AllPrefixFormatter),
            Rule(Regex("""^(?:99|999|9999|max) (.+)$"""), FullValueFormatter),
            Rule(Regex("""^(.+) (?:never decreases|doesn't decrease|don't decrease)$"""), NeverDecreaseFormatter)
        )
        // Rules are tried in order. A pattern that matches but captures an unknown stat falls
        // through to the next rule, so "max lives" is claimed by the max rule ("命全满") before the
        // 99/max rule.
        for (r in rules) {
            r.re.find(low)?.let { m ->
                val stat = lookupStat(m.groupValues[1]) ?: return@let
                return prefix + r.fmt(stat)
            }
        }
        // Null tells callers to show the original name.
        return null
    }
}
