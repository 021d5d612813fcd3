/*
 * Picks a game's display name from its ROM path, preferring the folder when the file name is
 * generic.
 */
package app.bios

import java.io.File
import java.util.Locale

object GameNameResolver {
  private val genericNames = setOf(
    "eboot", "disc", "disk", "game", "rom", "image", "index", "default", "main", "cd",
  )

  fun resolveGameName(rom: String): String {
    val file = File(rom)
    val baseName = file.nameWithoutExtension
    if (baseName.lowercase(Locale.ROOT) !in genericNames) return baseName
    val parent = file.parentFile?.name
    // For example, /roms/Okami/disc.iso gives Okami, while a bare disc.iso keeps disc.
    if (!parent.isNullOrEmpty()) return parent
    return baseName
  }
}
