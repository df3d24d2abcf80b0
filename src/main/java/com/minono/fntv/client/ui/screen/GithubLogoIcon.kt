/*
 * Draws the GitHub logo as an 18 dp image, reading the dark-mode flag from the shared Store
 * whenever it composes. When that flag is set, the image passes through a color matrix that flips
 * its colors.
 */
package com.minono.fntv.client.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.unit.dp

import com.minono.fntv.client.data.store.Store

import fntv_client_multiplatform.composeapp.generated.resources.Res
import fntv_client_multiplatform.composeapp.generated.resources.github_logo

import org.jetbrains.compose.resources.painterResource

private class GithubLogoIcon(
    private val store: Store
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Inverts the RGB channels so the logo stays visible in dark mode
        val colorMatrix = floatArrayOf(
            -1f, 0f, 0f, 0f, 255f,
            0f, -1f, 0f, 0f, 255f,
            0f, 0f, -1f, 0f, 255f,
            0f, 0f, 0f, 1f, 0f
        )
        // In dark mode each color channel c becomes 255 - c, so a red of 30 turns into 225, and
        // alpha keeps its value. In light mode no filter is set and the logo draws as is.
        Image(
            painter = painterResource(Res.drawable.github_logo),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            colorFilter = if (store.isDarkMode) ColorFilter.colorMatrix(ColorMatrix(colorMatrix)) else null,
        )
    }
}
