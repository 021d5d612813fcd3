package app.bios

object TextConverter {
/** Translates [text] through [Localizer]. */
fun convert(text: String): String = Localizer.translate(text)
}
