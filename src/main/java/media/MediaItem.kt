package media

/** A playable item; DurationGetter reads its length. */
class MediaItem(val duration: Long)
