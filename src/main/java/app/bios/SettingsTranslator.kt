package app.bios

object SettingsTranslator {
    /**
     * Each segment is passed through translateOption.
     */
    private object SegmentMapper : (String) -> CharSequence {
        override fun invoke(segment: String): CharSequence = translateOption(segment)
    }
}
