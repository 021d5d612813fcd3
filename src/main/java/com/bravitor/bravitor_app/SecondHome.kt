/*
 * Paints the background of the home activity on the other display with the ground colour from
 * SecondScreenManager, and with black when there is no manager or the colour is 0.
 */
package com.bravitor.bravitor_app

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import app.bios.SecondScreenManager

/**
 * 副屏的桌面（SECONDARY_HOME）：本应用做桌面时系统在另一块屏上起它，HomeChannel 随 .Home 一起开关。
 * 备屏的画面由 SecondScreenManager 盖在上面，这里只铺备屏底色，没有就黑色。
 */
class SecondHome : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no manager the colour is 0 as well, so both cases end on black.
        val ground = SecondScreenManager.instance?.groundColor() ?: 0
        window.setBackgroundDrawable(ColorDrawable(if (ground != 0) ground else Color.BLACK))
    }
}
