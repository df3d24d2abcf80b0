/*
 * The fixed colors that AppTheme builds its dark and light schemes from.
 */
package com.minono.fntv.client.data.constants

import androidx.compose.ui.graphics.Color

object Colors {
    val backgroundColorDark = Color(0xFF1C1C1E)
    val backgroundColorLight = Color(0xFFF3F3F3)
    val accentColorDefault = Color(0xFF2F6FED)
}
