/*
 * Builds the save/load slot menu into the activity's menu list when invoked. Slots -1 and 0 come
 * first as wide horizontal cells, but only when their files exist and never in save mode. Slots 1
 * to 4 always follow as a grid of vertical cells. Every cell shows a thumbnail and a name-and-time
 * block, and a click saves or loads its slot according to saveMode. addRowGroup attaches each row
 * to the menu list and records it in rows, which then drives wrap-around focus links between
 * cells. In save mode, a hint naming the quick-save key is shown last.
 */
package com.bravitor.bravitor_app

import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import app.bios.TextConverter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class MenuBuilder(private val saveMode: Boolean, private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        // The filter runs only in the else branch, on listOf(-1, 0), so there are at most two list
        // slots and none in save mode.
        val items =
            if (saveMode) emptyList() else listOf(-1, 0)
                .filter { activity.getSlotFile(it).isFile }
        // Collects every slot whose file exists, only to find the newest one. With no files, shot
        // is null and no badge is drawn.
        val played = (items + (1..4).toList()).filter { activity.getSlotFile(it).isFile }
        // Picks the slot whose file was modified last. On equal times, maxByOrNull keeps the
        // earliest slot in played order.
        val shot = played.maxByOrNull { activity.getSlotFile(it).lastModified() }
        val gap = activity.dpToPx(12)
        // Usable row width in pixels, shared by both layouts below.
        val width = (activity.menuWidth() - activity.dpToPx(52))
        val manual = mutableListOf<LinearLayout>()
        // Each list slot gets a fixed dpToPx(78) by dpToPx(52) thumbnail, plus an info block that
        // takes the remaining width by weight.
        items.forEach { index ->
            val item = createCell(activity, saveMode, index, true)
            item.addView(
                createThumbnail(activity, shot, index),
                LinearLayout.LayoutParams(
                    activity.dpToPx(78),
                    activity.dpToPx(52),
                ),
            )
            item.addView(
                createInfoCell(activity, index),
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                    .apply { marginStart = activity.dpToPx(12) },
            )
            manual += item
        }
        val rows = mutableListOf<List<LinearLayout>>()
        if (manual.isNotEmpty()) {
            // Two of these slots share a row only if each half is at least dpToPx(226) wide. For
            // example, width 1000 and gap 24 give 488 each.
            val itemWidth = ((width - gap) / 2)
            // Since manual holds at most two cells, the else branch puts both in one row at
            // itemWidth. Otherwise each gets its own full-width row.
            if (manual.size < 2 || itemWidth < activity.dpToPx(226)) {
                manual.forEach { item ->
                    addRowGroup(activity, rows, gap, listOf(item), width)
                }
            } else {
                addRowGroup(activity, rows, gap, manual, itemWidth)
            }
        }

        // This is the cell width if four cells fit with three gaps. Width 1000 and gap 24 give
        // 232, so there are four columns if 232 reaches dpToPx(128), otherwise two.
        val minimum = ((width - gap * 3) / 4)
        val columns = if (minimum >= activity.dpToPx(128)) 4 else 2
        // Cell width left after the gaps between columns: width 1000 and gap 24 give 232 for four
        // columns, or 488 for two.
        val gridWidth = ((width - gap * (columns - 1)) / columns)
        val automatic = mutableListOf<LinearLayout>()
        (1..4).forEach { index ->
            val item = createCell(activity, saveMode, index, false)
            // The thumbnail fills the cell minus its dpToPx(8) padding on each side, at 3:2. A
            // width of 216 gives a height of 144.
            item.addView(
                createThumbnail(activity, shot, index),
                LinearLayout.LayoutParams(gridWidth - activity.dpToPx(16), (gridWidth - activity.dpToPx(16)) * 2 / 3),
            )
            // Grid cells stack the info block under the thumbnail, with a small top and start
            // margin.
            item.addView(
                createInfoCell(activity, index),
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                    .apply {topMargin = activity.dpToPx(8)
                    marginStart = activity.dpToPx(4)},
            )
            automatic += item
        }
        // Slots 1 to 4 split into one row of four or two rows of two.
        automatic.chunked(columns).forEach { row ->
            addRowGroup(activity, rows, gap, row, gridWidth)
        }
        // Left and right focus walk every cell in row order and wrap around. With six cells, left
        // from the first goes to the sixth, and right from the sixth goes to the first. This
        // relies on the ids createCell generated.
        val targets = rows.flatten()
        targets.forEachIndexed { index, item ->
            item.nextFocusLeftId = targets[(index - 1 + targets.size) % targets.size].id
            item.nextFocusRightId = targets[(index + 1) % targets.size].id
        }
        // Up and down move to the previous or next row, wrapping between the first and last. rows
        // is never empty here, because slots 1 to 4 always add a row. pickNeighbor chooses the
        // column in that row.
        rows.forEachIndexed { rowIndex, row ->
            row.forEachIndexed { index, item ->
                item.nextFocusUpId = pickNeighbor(index, row, rows[(rowIndex - 1 + rows.size) % rows.size]).id
                item.nextFocusDownId = pickNeighbor(index, row, rows[(rowIndex + 1) % rows.size]).id
            }
        }
        // Only in save mode, shows a hint that embeds the quick_save hotkey's key name with the
        // converted " 键" suffix removed.
        if (saveMode) activity.showHint(
            TextConverter.convert(
                "会覆盖已有存档。游戏中 Select + ${
                    activity.keyName(
                        activity.hotkeyKeyCode("quick_save")
                    ).removeSuffix(
                        TextConverter.convert(" 键")
                    )
                } 快速存档。"
            ),
        )
    }

    private companion object {
        /**
         * Lays items side by side at the given width, using gap as the start margin of every cell
         * after the first. It adds the row to the menu list and then records the items as one
         * entry in rows. The top margin is dpToPx(4) for the first row and dpToPx(10) after that,
         * so the check must run before rows grows.
         */
        fun addRowGroup(
            activity: PlayerActivity,
            rows: MutableList<List<LinearLayout>>,
            gap: Int,
            items: List<LinearLayout>,
            width: Int
        ) {
            val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
            items.forEachIndexed { childIndex, item ->
                row.addView(
                    item,
                    LinearLayout.LayoutParams(width, WRAP_CONTENT)
                        .apply { if (childIndex > 0) marginStart = gap },
                )
            }
            // A missing menu list stops the build with an exception before this row is added.
            val menuList = activity.getMenuList()
                ?: throw UninitializedPropertyAccessException("lateinit property menuList has not been initialized")
            menuList.addView(
                row,
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    topMargin = activity.dpToPx(
                        if (rows.isEmpty()) 4 else 10
                    )
                },
            )
            rows += items
        }

        /**
         * Creates a focusable, clickable cell whose click saves or loads index depending on
         * saveMode. Horizontal cells center their content vertically and use equal padding;
         * vertical cells get dpToPx(10) at the bottom instead of 8.
         */
        fun createCell(
            activity: PlayerActivity,
            saveMode: Boolean,
            index: Int,
            horizontal: Boolean,
        ): LinearLayout {
            return LinearLayout(activity).apply {
                orientation = if (horizontal) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
                gravity = if (horizontal) Gravity.CENTER_VERTICAL else Gravity.NO_GRAVITY
                setPadding(
                    activity.dpToPx(8),
                    activity.dpToPx(8),
                    activity.dpToPx(8),
                    activity.dpToPx(if (horizontal) 8 else 10),
                )
                // A generated id is required for the nextFocus links that are set after all rows
                // exist.
                id = View.generateViewId()
                isFocusable = true
                isClickable = true
                background = activity.buildSelector(
                    activity.dpToPx(16),
                    0x0dffffff
                )
                setOnClickListener {
                    if (saveMode) activity.saveSlot(index)
                    else activity.loadSlot(index)
                }
                activity.growOnFocus(this)
            }
        }

        /**
         * Stacks the slot label above its time. The label uses the brighter color and the extra
         * flag only when the slot file exists.
         */
        fun createInfoCell(activity: PlayerActivity, index: Int): LinearLayout {
            return LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                val file = activity.getSlotFile(index)
                addView(
                    activity.createLabel(
                        15,
                        if (file.isFile) 0xFFF5EFEC.toInt() else 0xFFC9BFBA.toInt(),
                        activity.slotLabel(index),
                        file.isFile,
                    ),
                )
                addView(
                    activity.createLabel(
                        12,
                        0xFFA89E99.toInt(),
                        formatTime(
                            file
                        ),
                        singleLine = true,
                    ),
                    LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                        .apply {topMargin = activity.dpToPx(4)},
                )
            }
        }

        /**
         * Formats the file's modification time as month/day and 24-hour time in the China locale,
         * or returns a dash when the file is missing.
         */
        fun formatTime(file: File): String {
            return if (file.isFile) SimpleDateFormat(
                "M/d HH:mm",
                Locale.CHINA
            ).format(Date(file.lastModified())) else "—"
        }

        // Maps a cell's position in its row onto the proportional cell of the neighbouring row.
        fun pickNeighbor(
            index: Int,
            source: List<LinearLayout>,
            target: List<LinearLayout>
        ): LinearLayout {
            // maxOf guards against an empty source, and minOf clamps to the target's last cell.
            // Index 3 of four mapped onto two cells gives 3 * 2 / 4 = 1; index 0 of one cell
            // mapped onto four gives the first.
            val mapped = index * target.size / maxOf(1, source.size)
            return target[minOf(target.lastIndex, mapped)]
        }

        fun createThumbnail(activity: PlayerActivity, shot: Int?, index: Int): FrameLayout {
            val save = activity.getSlotFile(index)
            val thumbnail = activity.getThumbnailFile(index)
            // A picture needs both the slot file and its thumbnail file. If decodeFile returns null,
            // the text label is used instead.
            val image = when {
                save.isFile && thumbnail.isFile -> BitmapFactory.decodeFile(thumbnail.path)
                else -> null
            }
            return FrameLayout(activity).apply {
                // Without a bitmap, a centered text label with a dashed rounded border is used.
                // Its text differs between an existing slot with no picture and an empty slot.
                val view = image?.let {
                    ImageView(activity).apply {
                        setImageBitmap(it)
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        setBackgroundColor(0xFF000000.toInt())
                        activity.roundCorners(this, activity.dpToPx(10))
                    }
                }
                    ?: activity.createLabel(
                        12,
                        0xFF8F8580.toInt(),
                        TextConverter.convert(if (save.isFile) "没有画面" else "空位置"),
                    )
                        .apply {
                            gravity = Gravity.CENTER
                            background = GradientDrawable().apply {
                                cornerRadius = activity.dpToPx(10).toFloat()
                                // The stroke width is at least 2 pixels, whatever dpToPx(1.5)
                                // returns.
                                setStroke(
                                    maxOf(2, activity.dpToPx(1.5)),
                                    0x2EFFFFFF,
                                    activity.dpToPx(6).toFloat(),
                                    activity.dpToPx(4).toFloat(),
                                )
                            }
                        }
                addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                // Badge on the most recently written slot.
                if (shot != null && index == shot) {
                    // The badge sits at the top-start corner, inset by dpToPx(5), drawn over the
                    // image or label added before it.
                    addView(
                        activity.createLabel(
                            11,
                            0xFF1A0F0B.toInt(),
                            TextConverter.convert("最新"),
                            true,
                        ).apply {
                            setPadding(
                                activity.dpToPx(7),
                                activity.dpToPx(3),
                                activity.dpToPx(7),
                                activity.dpToPx(3),
                            )
                            background =
                                activity.createGradientDrawable(0xFFFF7A5C.toInt(), activity.dpToPx(8))
                        },
                        FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.START)
                            .apply {setMargins(
                                activity.dpToPx(5),
                                activity.dpToPx(5),
                                0,
                                0
                            )},
                    )
                }
            }
        }
    }
}
