/*
 * Copies each picked content URI into place and then, on the UI thread, reports the result and
 * reopens the player. A file that matches a need goes into that need's dest folder. Any other file
 * goes into the folder named by the intent's "system" extra. If no copy succeeds, only a notice is
 * shown. Otherwise the action broadcasts PLAYER_REPLACE to its own package with the current
 * intent's extras, sets the announce-end flag to false, and finishes the activity with no
 * transition animation.
 */
package com.bravitor.bravitor_app

import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log

import app.bios.BiosFinder
import app.bios.TextConverter

import java.io.File

class CopyBiosFilesAction(
    private val uris: List<Uri>,
    private val activity: PlayerActivity,
    private val matches: List<BiosFinder.Need>
) : () -> Unit {
    override fun invoke() {
        var done = 0
        for (uri in uris) {
            // The display name comes from the content resolver. A failed query, a missing cursor
            // or an empty cursor skips this URI. Only the last path segment is kept, and empty,
            // "." and ".." are skipped, so the name can't point at the folder itself or its
            // parent.
            val name = runCatching {
                activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
            }.getOrNull()
                ?.substringAfterLast('/')
                ?.takeIf { it.isNotEmpty() && it != "." && it != ".." }
                ?: continue

            // Names are compared ignoring case.
            var match = matches.firstOrNull { need -> need.names.any { it.equals(name, true) } }
            // A single file for a single need is taken whatever its name.
            if (match == null && matches.size == 1 && uris.size == 1) match = matches.single()
            val out = when {
                match != null -> {
                    // The file is written under the need's own spelling. For example, a picked
                    // "scph1001.BIN" that matches "SCPH1001.BIN" is saved as "SCPH1001.BIN". A
                    // forced single match falls back to the need's first name.
                    val target = match.names.firstOrNull { it.equals(name, true) } ?: match.names.firstOrNull() ?: name
                    File(match.dest, target)
                }
                else -> {
                    // Without the "system" extra, this return leaves invoke entirely, so no
                    // notice, broadcast or finish follows.
                    val systemRoot = activity.intent.getStringExtra("system") ?: return
                    File(File(systemRoot), name)
                }
            }
            // Any exception here, such as a null input stream or a failed copy, counts only as a
            // failed file.
            val ok = runCatching {
                out.parentFile?.mkdirs()
                activity.contentResolver.openInputStream(uri)!!.use { input ->
                    out.outputStream().use { dst -> input.copyTo(dst) }
                }
            }.isSuccess
            if (ok) done++
            Log.i("BravitorPlayer", "BIOS 选择: $name → ${out.path} ${if (ok) "ok" else "failed"}")
        }
        activity.runOnUiThread {
            if (done == 0) {
                activity.showNotice(TextConverter.convert("没放进去，换个文件再试"))
                return@runOnUiThread
            }
            activity.getMessage().text = TextConverter.convert("已放好 $done 个文件，正在重新打开…")
            activity.sendBroadcast(
                Intent("com.bravitor.bravitor_app.PLAYER_REPLACE")
                    .setPackage(activity.packageName)
                    .putExtras(activity.intent)
            )
            activity.setAnnounceEnd(false)
            activity.finish()
            activity.overridePendingTransition(0, 0)
        }
    }
}
