/*
 * Holds fixed Chinese display text for emulator settings: a title and a short help line per
 * setting key, plus translations of English option labels. The collections are read-only and are
 * read directly by key, while option labels go through localize, which falls back to the label
 * itself. Every key in titles also has a description, but descriptions covers more keys, such as
 * armsx2_upscale, so a title lookup for those keys returns null.
 */
package app.bios

/**
 * A Kotlin object, so the maps are built once on first access; mapOf keeps insertion order, so
 * iterating a map yields entries in the order written here.
 */
object EmulatorSettingsText {
  // Setting titles by setting key.
  val titles: Map<String, String> = mapOf(
    "armsx2_renderer" to "图形渲染器",
    "armsx2_deinterlacing" to "去隔行",
    "armsx2_no_interlacing_patches" to "去隔行补丁",
    "armsx2_widescreen_patches" to "宽屏补丁",
    "armsx2_blending_accuracy" to "混合精度",
    "armsx2_trilinear_filtering" to "三线性过滤",
    "armsx2_mipmapping" to "硬件 Mipmap",
    "armsx2_fxaa" to "FXAA 抗锯齿",
    "armsx2_sw_threads" to "软件渲染线程数",
    "armsx2_show_fps" to "内核显示帧率",
    "armsx2_ee_cycle_rate" to "EE 频率",
    "armsx2_ee_cycle_skip" to "EE 跳周期",
    "armsx2_hw_download_mode" to "GS 回读方式",
    "armsx2_mtvu" to "VU1 多线程（MTVU）",
    "armsx2_instant_vu1" to "VU1 立即执行",
    "armsx2_cheats" to "金手指",
  )

  // Short explanations by setting key.
  val descriptions: Map<String, String> = mapOf(
    "armsx2_renderer" to "一般用 Vulkan；画面黑屏或闪退可以换 OpenGL；Software 最准但很慢。",
    "armsx2_upscale" to "画面更清楚，但更吃 GPU；卡顿就调回 1x。",
    "armsx2_aspect_ratio" to "16:9 要配合宽屏补丁，或游戏本身有宽屏模式。",
    "armsx2_deinterlacing" to "画面抖动、有横条纹时换一种；自动一般就行。",
    "armsx2_no_interlacing_patches" to "支持的游戏直接出逐行画面，比去隔行更清楚。",
    "armsx2_widescreen_patches" to "支持的游戏改成 16:9，画面比例也选 16:9。",
    "armsx2_blending_accuracy" to "越高越准越慢；只有半透明、光影明显不对时才往上调。",
    "armsx2_dithering" to "高分辨率下有色带可以关掉。",
    "armsx2_trilinear_filtering" to "远处贴图更平滑；一般用自动。",
    "armsx2_mipmapping" to "远处贴图闪烁时保持开；关掉略快。",
    "armsx2_fxaa" to "边缘更平滑，几乎不影响速度，画面会稍糊。",
    "armsx2_texture_filtering" to "强制双线性更平滑，但字和 2D 图可能变糊。",
    "armsx2_anisotropic_filtering" to "斜着看的地面更清楚，消耗很小。",
    "armsx2_sw_threads" to "只对 Software 渲染器有用。",
    "armsx2_show_fps" to "内核自己的帧率；游典的「显示帧率」在画面里。",
    "armsx2_ee_cycle_rate" to "低于 100% 能提速但可能出错；游戏自己掉帧时可以试 130%。",
    "armsx2_ee_cycle_skip" to "卡顿时可以试轻度；可能让游戏出错。",
    "armsx2_hw_download_mode" to "卡顿时可以试试关掉，很多游戏会流畅不少；画面出错就改回精确。",
    "armsx2_mtvu" to "多核手机上能明显提速；个别游戏卡死时关掉。",
    "armsx2_instant_vu1" to "更快，大多数游戏没问题。",
    "armsx2_bios" to "放在 bravitor/bios/pcsx2/bios 里；自动用第一个能用的。",
    "armsx2_fast_boot" to "跳过 PS2 开机画面。",
    "armsx2_cheats" to "用这个游戏的 .pnach 金手指；在「金手指」里一条一条勾。",
    "armsx2_texture_replacements" to "读 bravitor/bios/pcsx2/textures 里的替换贴图。",
    "armsx2_manual_hw_fixes" to "打开后下面的修正才生效；不开就用游戏数据库自带的。",
    "armsx2_half_pixel_offset" to "放大后有重影、发糊时试（如战神2）。",
    "armsx2_round_sprite" to "放大后 2D 图、字有线条或接缝时试。",
    "armsx2_align_sprite" to "放大后有竖线时试。",
    "armsx2_merge_sprite" to "放大后特效里有线条时试。",
    "armsx2_auto_flush" to "阴影、光照缺失或不对时试；会变慢。",
    "armsx2_cpu_sprite_render" to "特效坏、出现白块黑块时试。",
    "armsx2_skipdraw" to "画面被雾、泛光或白块盖住时试。",
    "armsx2_texture_inside_rt" to "个别游戏特效或菜单不对、发黑时试。",
    "armsx2_gpu_palette" to "部分游戏更快，部分游戏颜色会错。",
    "armsx2_preload_frame" to "少数游戏花屏、黑屏时试。",
  )

  /**
   * Four setting keys kept as a Set for quick contains checks; each has a description, but
   * armsx2_bios has no entry in titles.
   */
  val featureKeys: Set<String> = setOf(
    "armsx2_renderer",
    "armsx2_no_interlacing_patches",
    "armsx2_widescreen_patches",
    "armsx2_bios",
  )

  // Display translations for option labels; labels not listed pass through unchanged.
  val valueLabels: Map<String, String> = mapOf(
    "Auto 4:3/3:2" to "自动（4:3 / 3:2）",
    "Auto (4:3 / 3:2 progressive)" to "自动（4:3 / 逐行 3:2）",
    "Stretch" to "拉伸",
    "Automatic" to "自动",
    "Auto" to "自动",
    "auto" to "自动",
    "Minimum" to "最低",
    "Basic" to "基础",
    "Medium" to "中",
    "High" to "高",
    "Full" to "完整",
    "Maximum" to "最高",
    "Unscaled" to "原始",
    "Scaled" to "随分辨率放大",
    "Trilinear (PS2)" to "三线性（按游戏）",
    "Trilinear (Forced)" to "三线性（强制）",
    "Nearest" to "最近点",
    "Bilinear (PS2)" to "双线性（按游戏）",
    "Bilinear (Forced)" to "双线性（强制）",
    "Bilinear (Forced excluding sprites)" to "双线性（强制，2D 除外）",
    "mild" to "轻度",
    "moderate" to "中度",
    "maximum" to "最大",
    "Accurate" to "精确",
    "Disable Readbacks" to "不回读数据",
    "Unsynchronized" to "不同步",
    "Disabled" to "关",
    "Normal (Vertex)" to "普通（顶点）",
    "Special (Texture)" to "特殊（贴图）",
    "Special (Texture - Aggressive)" to "特殊（贴图，激进）",
    "Align to Native" to "对齐原生",
    "Align to Native - with Texture Offset" to "对齐原生（含贴图偏移）",
    "Half" to "一半",
    "Enabled (Sprites Only)" to "开（仅 2D）",
    "Enabled (All Primitives)" to "开（全部）",
    "Inside Target" to "目标内",
    "Merge Targets" to "合并目标",
    "Auto (first valid image)" to "自动",
    "1x (native)" to "1x（原生）",
    "100% (default)" to "100%（默认）",
  )

  /**
   * Exact, case-sensitive lookup: "Stretch" gives "拉伸", while "2x" is not listed and comes back
   * unchanged. Case matters, so "Maximum" gives "最高" but "maximum" gives "最大". Several labels
   * collapse to one text; "Auto (first valid image)" gives "自动", the same as "Auto".
   */
  fun localize(label: String): String = valueLabels[label] ?: label
}
