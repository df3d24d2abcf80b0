// Stand-in for mediamp's video surface: a plain dark box, since no video is rendered here.
package org.openani.mediamp.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import org.openani.mediamp.MediampPlayer

@Composable
fun MediampPlayerSurface(player: MediampPlayer, modifier: Modifier = Modifier) = Box(modifier.background(Color(0xFF101010)))
