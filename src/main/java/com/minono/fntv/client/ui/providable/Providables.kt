package com.minono.fntv.client.ui.providable

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import com.minono.fntv.client.data.store.Store

/**
 * This default store is used only when no AppTheme above provides one.
 */
val LocalStore = staticCompositionLocalOf { Store() }

class AppTypography(val title: TextStyle)

val LocalTypography = staticCompositionLocalOf { AppTypography(TextStyle()) }

/** The tags of the playing file that the bottom bar shows, such as 4K, HDR or the audio format. */
data class IsoTagData(val tags: List<String> = emptyList())
