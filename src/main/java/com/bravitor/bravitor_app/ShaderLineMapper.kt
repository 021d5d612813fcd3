package com.bravitor.bravitor_app

// Replaces the value of "shaderN = ..." lines; commented-out lines stay as they are.
class ShaderLineMapper(private val shaderCount: Int, private val values: List<String>) : (String) -> CharSequence {
    override fun invoke(line: String): CharSequence {
        val key = line.substringBefore('=').trim()
        // The index is the number after "shader" in the key, e.g. "shader2 = x" gives 2.
        val index = Regex("shader(\\d+)").find(key)?.groupValues?.get(1)?.toInt()
        // Indices at or past shaderCount stay unchanged, so values needs at least shaderCount
        // entries.
        return if (index == null || index >= shaderCount || line.trimStart().startsWith("#")) {
            line
        } else {
            "$key = \"${values[index]}\""
        }
    }
}
