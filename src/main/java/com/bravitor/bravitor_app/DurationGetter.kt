/*
 * Function object that returns a MediaItem's duration as a Long.
 */
package com.bravitor.bravitor_app

import media.MediaItem

object DurationGetter : (MediaItem) -> Long {
    override fun invoke(item: MediaItem): Long = item.duration
}
