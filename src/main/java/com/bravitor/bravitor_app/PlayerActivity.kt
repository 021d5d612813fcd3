package com.bravitor.bravitor_app

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import app.bios.CheatDatabase
import app.bios.MaskPackManager
import app.bios.TextConverter
import java.io.File
import java.io.FileOutputStream
import kotlin.concurrent.thread

class PlayerActivity : PlayerSupport() {

    private data class Cheat(val name: String, val code: String)

    private val entryName: (Triple<String, Long, Boolean>) -> String = { it.first }

    private val entryTime: (Triple<String, Long, Boolean>) -> Long = { it.second }

    private val entryFlag: (Triple<String, Long, Boolean>) -> Boolean = { it.third }

    private val withDot: (String) -> CharSequence = { "." + it }

    private val isTopSetting: (String) -> Boolean = { it == "top only" || it == "top" }

    private val labelOf: (String) -> CharSequence = { labelFor(it) }

    private fun <T> fileNameOf(name: (T) -> String): (T) -> CharSequence = { File(name(it)).name }

    // The first tap only arms the delete; a second tap on the same cheat removes it.
    private fun deleteCheatAction(index: Int, cheat: Cheat): () -> Unit = {
        if (armedCheatDelete != index) {
            armedCheatDelete = index
        } else {
            // Indices shift after a removal, so clearing the armed slot makes the next tap on any
            // cheat arm it again rather than delete it.
            armedCheatDelete = -1
            // These are the original positions of the surviving cheats, kept in order and passed
            // alongside the cheats themselves.
            val kept = cheats.indices.filter { it != index }
            replaceCheats(kept.map { cheats[it] }, kept)
            notice(TextConverter.convert("已删除「${cheat.name}」"))
        }
        refreshMenu()
    }

    private fun thumbnailWriter(bitmap: Bitmap?): () -> Unit = {
        if (bitmap != null) {
            FileOutputStream(stateFile(-1)).use { stream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream)
            }
        }
    }

    // Looks up cheat candidates by the saved name, the ROM file name and the title.
    private fun loadCheatList(): () -> Unit = {
        val nameFile = File(cheatsFile.parentFile, saveBase.name + ".name").takeIf { it.isFile }
        val savedName = nameFile?.readText()?.trim()
        val names = listOfNotNull(
            savedName,
            File(intent.getStringExtra("rom") ?: "").nameWithoutExtension,
            intent.getStringExtra("title")
        )
        val result = runCatching { CheatDatabase.findMatchingCheats(platform, names) }
        runOnUiThread {
            // Exactly one of the candidates and the error is set after each lookup.
            cheatCandidates = result.getOrNull()
            cheatLoadError = result.exceptionOrNull()?.let {
                TextConverter.convert("连不上 libretro 金手指库（${it.javaClass.simpleName}），检查网络后重试。")
            }
            // Redraw only while the cheats page is open, so a late result does not repaint another
            // page.
            if (menuPanel.visibility == View.VISIBLE && isCheatsPageShown) {
                refreshMenu()
            }
        }
    }

    private fun downloadCheatsAction(url: String): () -> Unit = {
        thread {
            val ok = runCatching { CheatDatabase.download(platform, url, cheatsFile) }.isSuccess
            runOnUiThread {
                if (!ok) {
                    notice(TextConverter.convert("下载失败"))
                    // A failed download leaves the loaded cheats unchanged.
                    return@runOnUiThread
                }
                cheats = loadCheats()
                notice(TextConverter.convert("已添加 ${cheats.size} 个金手指"))
                pushCheats()
                refreshMenu()
            }
        }
    }

    private fun selectSkinStep(
        onPick: (MaskPackManager.MaskPack) -> Unit,
        items: List<MaskPackManager.MaskPack>,
        current: Int
    ): (Int) -> Unit = { step ->
        onPick(items[wrapIndex(items.size, current.coerceAtLeast(0), step)])
    }

    private fun optionsAction(): () -> Unit = {
        runLoading({ loadOptions() }, {
            options = it
            showPage(::optionsPage)
        })
    }

    private fun discsAction(): () -> Unit = {
        showPage(::discsPage)
    }

    private fun discsResetAction(): () -> Unit = {
        pendingDisc = -1
        showPage(::discsPage)
    }

    private fun presetStepAction(): (Int) -> Unit = { step ->
        presetIndex = (presetIndex + step + presets.size) % presets.size
        refreshMenu()
    }

    /**
     * The step argument is ignored, so either direction flips the setting.
     */
    private fun toggleAction(): (Int) -> Unit = {
        extraEnabled = !extraEnabled
        refreshMenu()
    }

    // Opens a web search for a walkthrough of the current game.
    private fun guideAction(): () -> Unit = {
        val system = platform.replace("N3DS", "3DS").replace("MDCD", "MD")
        val query = "${intent.getStringExtra("title") ?: saveBase.name} $system 攻略"
        val result = runCatching {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://m.bilibili.com/search?keyword=" + Uri.encode(query)))
            )
        }
        if (result.exceptionOrNull() != null) {
            notice(TextConverter.convert("没有能打开网页的浏览器"))
        }
    }

    private fun exitAction(): () -> Unit = {
        Companion.releaseCore()
        finishGame(true)
    }

}
