package app.bios

/** Translates [text] through [Localizer]. */
fun convert(text: String): String = Localizer.translate(text)
